/*
 * Tests `ObjectList`: reuse by key and value, change notifications, saving and loading of plain
 * lists, reordering, and its write lock under an exception and under concurrent lookups.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ObjectListTest {
	private final AtomicInteger changes = new AtomicInteger();
	/**
	 * Each change notification increments `changes`, so tests can tell whether an operation
	 * actually notified.
	 */
	private final ObjectList list = new ObjectList(new Context(), changes::incrementAndGet);

	@Test
	void findOrCreateReusesAndOnlyRealChangesNotify() {
		Node item = list.findOrCreate("path", "/x");
		assertSame(item, list.findOrCreate("path", "/x"));
		assertEquals(1, list.copy().size());
		int before = changes.get();
		// A `removeIf` that matches nothing must leave the notification count unchanged.
		list.removeIf(node -> false);
		assertEquals(before, changes.get());
		list.removeIf(node -> true);
		assertTrue(list.isEmpty());
		assertTrue(changes.get() > before);
	}

	@Test
	void saveToWritesBareStringsAndLoadFromReadsThemBack() {
		list.add().setString("", "a");
		list.add().setString("path", "/x");
		List saved = new ArrayList();
		list.saveTo(saved);
		// An item whose only entry uses the empty key is saved as a bare string, while other items
		// are saved as maps.
		assertEquals(List.of("a", Map.of("path", "/x")), saved);

		ObjectList loaded = new ObjectList(new Context(), () -> {});
		loaded.loadFrom(saved);
		List again = new ArrayList();
		loaded.saveTo(again);
		assertEquals(saved, again);
		// Entries that are neither strings nor maps, such as a number, are rejected.
		assertThrows(IllegalArgumentException.class, () -> loaded.loadFrom(List.of(5)));
	}

	@Test
	void setAllOnlyReordersOwnItems() {
		Node a = list.add();
		Node b = list.add();
		list.setAll(List.of(b, a));
		assertEquals(List.of(b, a), list.copy());
		Node foreign = new ObjectList(new Context(), () -> {}).add();
		// `setAll` refuses a node that another list created.
		assertThrows(IllegalStateException.class, () -> list.setAll(List.of(a, foreign)));
	}

	@Test
	void lockIsFreedAfterAThrowAndConcurrentFindOrAddMakesOneItem() {
		assertEquals(42, list.writeLocked(() -> 42));
		// The lock must be released after the action throws; otherwise the concurrent part below
		// would stall and hit the one-second timeout.
		assertThrows(IllegalStateException.class, () -> list.writeLocked(() -> { throw new IllegalStateException(); }));
		assertTimeoutPreemptively(Duration.ofSeconds(1), () -> {
			ExecutorService executor = Executors.newFixedThreadPool(8);
			List<Future<?>> futures = new ArrayList<>();
			for (int i = 0; i < 8; i++) {
				// Eight threads race to find or create the same key and value, and exactly one
				// item must result.
				futures.add(executor.submit(() -> list.findOrCreate("k", "v")));
			}
			for (Future<?> future : futures) {
				future.get();
			}
			executor.shutdown();
		});
		assertEquals(1, list.copy().size());
	}
}

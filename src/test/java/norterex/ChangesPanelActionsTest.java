/*
 * Checks that the small action and task classes forward to a PlainChangesPanel, and that selection
 * progress fans out in a fixed order. All of the panel's progress listeners append to one shared
 * calls list, so the order of its entries records the order of notification.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ChangesPanelActionsTest {
	private final List<String> calls = new ArrayList<>();
	private final PlainChangesPanel panel = new PlainChangesPanel(view("primary"), view("secondary"), view("detail"), view("status"));

	/**
	 * Each listener prefixes its entries with its own name, so the combined list shows which view
	 * was told and when.
	 */
	private ProgressListener view(String name) {
		return new ProgressListener() {
			@Override
			public void started(int count) {
				calls.add(name + " started " + count);
			}

			@Override
			public void finished(int count) {
				calls.add(name + " finished " + count);
			}
		};
	}

	@Test
	void menuActionsAndTasksActOnThePanel() {
		new CheckAction(panel).run();
		assertTrue(panel.checked);
		new UncheckAction(panel).run();
		assertFalse(panel.checked);

		int[] commandRuns = {0};
		new ActionTask(null, () -> commandRuns[0]++).run();
		assertEquals(1, commandRuns[0]);

		List<Runnable> scheduled = new ArrayList<>();
		// The scheduler is the list's add method, so schedule only queues the refresh; the count
		// changes only once the queued runnables run.
		new RefreshTask(panel, scheduled::add).schedule();
		assertEquals(0, panel.refreshes);
		scheduled.forEach(Runnable::run);
		assertEquals(1, panel.refreshes);
	}

	@Test
	void selectionProgressReachesTheWrappedListenerThenTheFourViews() {
		SelectionChangeListener listener = new SelectionChangeListener(panel, view("wrapped"));
		listener.started(2);
		listener.finished(2);
		// For each event the wrapped listener comes first and the four views follow, and every
		// started call comes before any finished call.
		assertEquals(List.of("wrapped started 2", "primary started 2", "secondary started 2", "detail started 2", "status started 2",
				"wrapped finished 2", "primary finished 2", "secondary finished 2", "detail finished 2", "status finished 2"), calls);
	}
}

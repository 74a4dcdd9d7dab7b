/*
 * Tests `ReadAdapter`: it hands a source's content to a loader, and when the loader throws a
 * `GitCommandException`, the adapter passes it to the handler and then throws an `IOException`
 * that wraps the same exception.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ReadAdapterTest {
	@Test
	void readsThroughTheLoaderAndReportsGitFailuresBeforeRethrowing() throws IOException {
		ReadSource source = () -> new ByteArrayInputStream("42".getBytes());
		List<GitCommandException> handled = new ArrayList<>();
		// The loader turns the bytes "42" into an Integer and casts it to the requested type.
		ValueLoader parser = (type, content) -> type.cast(Integer.valueOf(new String(content)));
		assertEquals(42, new ReadAdapter(parser, new ValueBinding(Integer.class), handled::add).read(source));

		GitCommandException failure = new GitCommandException("git failed");
		ReadAdapter failing = new ReadAdapter((type, content) -> { throw failure; }, new ValueBinding(Integer.class), handled::add);
		// The failure is reported to the handler exactly once and also kept as the cause of the
		// thrown exception.
		IOException ex = assertThrows(IOException.class, () -> failing.read(source));
		assertSame(failure, ex.getCause());
		assertEquals(List.of(failure), handled);
	}
}

package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The lines of a history to lay out, one per listed commit, and those laid out so far.
 */
final class LayoutModel {

	private final List<LineEntry> lines = new ArrayList<>();
	private final List<LineEntry> doneLines = new ArrayList<>();

	LayoutModel(@NotNull NodeGraph graph) {
		for (Object id : graph.ids()) {
			lines.add(new LineEntry(graph.rowNodeOf(id)));
		}
	}

	public @NotNull List<LineEntry> lines() {
		return lines;
	}

	public @NotNull List<LineEntry> doneLines() {
		return doneLines;
	}

	public void markDone(@NotNull LineEntry entry) {
		doneLines.add(entry);
		entry.node().markDone();
	}
}

package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Told of each step of a GraphLayouter run.
 */
interface LayoutListener {

	void onStep(@NotNull String event, @NotNull List<LineEntry> doneLines, int step, @NotNull NodeGraph graph, int activeCount, int inactiveCount);
}

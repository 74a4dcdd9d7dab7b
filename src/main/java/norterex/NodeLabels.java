package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Column hints and lane labels of the commits; the plain ones leave the columns to the layout.
 */
final class NodeLabels {

	private final NodeGraph graph;

	NodeLabels(@NotNull NodeGraph graph) {
		this.graph = graph;
	}

	public @Nullable Integer sortKey(Object id) {
		return null;
	}

	public int labelOf(Object id) {
		return Integer.MAX_VALUE;
	}

	public boolean isMerged(Object id) {
		return graph.parentsOf(id).size() > 1;
	}
}

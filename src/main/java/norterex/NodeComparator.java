package norterex;

import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Orders connectors by their source's row, then by their target's place among the source's parents.
 */
final class NodeComparator implements Comparator<Connector> {

	private final NodeGraph graph;

	NodeComparator(@NotNull NodeGraph graph) {
		this.graph = graph;
	}

	@Override
	public int compare(Connector a, Connector b) {
		int bySource = Integer.compare(a.source().row(), b.source().row());
		if (bySource != 0) {
			return bySource;
		}
		List<Object> parents = graph.parentsOf(a.sourceKey());
		return Integer.compare(parents.indexOf(a.targetKey()), parents.indexOf(b.targetKey()));
	}
}

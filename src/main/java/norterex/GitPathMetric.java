package norterex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Columns as {@code git log --graph} gives them: a commit takes the first column awaiting it, else the first
 * free one; its first parent then awaits that column, and other parents not yet awaited take a free one.
 */
final class GitPathMetric implements PathMetric {

	private final NodeGraph graph;
	private final Map<Object, Integer> columns = new HashMap<>();

	GitPathMetric(@NotNull NodeGraph graph) {
		this.graph = graph;
		List<Object> expected = new ArrayList<>();
		for (Object id : graph.ids()) {
			int column = expected.indexOf(id);
			if (column < 0) {
				column = free(expected, id);
			}
			columns.put(id, column);
			expected.replaceAll(awaited -> awaited == id ? null : awaited);
			List<Object> parents = graph.parentsOf(id);
			for (int i = 0; i < parents.size(); i++) {
				if (i == 0) {
					expected.set(column, parents.getFirst());
				}
				else if (!expected.contains(parents.get(i))) {
					free(expected, parents.get(i));
				}
			}
		}
		for (int i = 0; i < expected.size(); i++) {
			columns.putIfAbsent(expected.get(i), i);
		}
	}

	@Override
	public int indexOf(Object nodeId) {
		return columns.get(nodeId);
	}

	@Override
	public int separation(Object x, Object y) {
		return Math.abs(rowOf(y) - rowOf(x));
	}

	private int rowOf(Object id) {
		Long row = graph.timestampOf(id);
		return row != null ? row.intValue() : graph.ids().size();
	}

	private static int free(List<Object> expected, Object id) {
		int column = expected.indexOf(null);
		if (column < 0) {
			column = expected.size();
			expected.add(null);
		}
		expected.set(column, id);
		return column;
	}
}

package norterex;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The commits of a history, top first, and their parents. Ids are canonical: one String instance per commit.
 */
final class NodeGraph {

	private final List<Object> ids = new ArrayList<>();
	private final Map<Object, List<Object>> parents = new HashMap<>();
	private final Map<Object, Integer> rows = new HashMap<>();
	private final Map<Object, RowNode> rowNodes = new HashMap<>();

	/**
	 * @param lines "id parent..." per commit, in topological order, children first
	 */
	NodeGraph(@NotNull List<String> lines) {
		for (String line : lines) {
			List<Object> commit = new ArrayList<>();
			for (String id : line.trim().split(" +")) {
				commit.add(id.intern());
			}
			Object id = commit.removeFirst();
			rows.put(id, ids.size());
			ids.add(id);
			parents.put(id, commit);
		}
	}

	/**
	 * The history of the branches of {@code repository}, as {@code git log --topo-order} lists it.
	 */
	static @NotNull NodeGraph read(@NotNull Path repository) throws IOException, InterruptedException {
		Process git = new ProcessBuilder("git", "log", "--branches", "--topo-order", "--format=%H %P")
				.directory(repository.toFile())
				.redirectError(ProcessBuilder.Redirect.DISCARD)
				.start();
		List<String> lines;
		try (BufferedReader reader = git.inputReader()) {
			lines = reader.lines().toList();
		}
		if (git.waitFor() != 0) {
			throw new IOException("git log failed in " + repository);
		}
		return new NodeGraph(lines);
	}

	public @NotNull List<Object> ids() {
		return ids;
	}

	public @NotNull List<Object> parentsOf(Object id) {
		return parents.getOrDefault(id, List.of());
	}

	public @NotNull List<Object> neighbors(Object id) {
		return parentsOf(id);
	}

	/**
	 * The row node of the commit, also for a parent that is not listed.
	 */
	public @NotNull RowNode rowNodeOf(Object id) {
		return rowNodes.computeIfAbsent(id, RowNode::new);
	}

	public @NotNull RowNode rowOf(Object id) {
		return rowNodeOf(id);
	}

	/**
	 * An order that increases from child to parent: the commit's place in the list, null if not listed.
	 */
	public @Nullable Long timestampOf(Object id) {
		Integer row = rows.get(id);
		return row != null ? Long.valueOf(row) : null;
	}
}

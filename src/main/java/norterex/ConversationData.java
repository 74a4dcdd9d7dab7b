package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A conversation's record: its id and its runs in order.
 *
 * @param hasSkippedRuns whether earlier runs were left out of {@link #runs()}
 */
record ConversationData(@NotNull String id, @NotNull List<AgentRun> runs, boolean hasSkippedRuns) {

	public @NotNull String getId() {
		return id;
	}

	public @NotNull List<AgentRun> getRuns() {
		return runs;
	}
}

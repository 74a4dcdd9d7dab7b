package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A conversation as the display shows it: its record, the labels of its agent, its id and the current branch.
 */
record Conversation(@NotNull ConversationData session, @NotNull AgentLabelSource backend, @NotNull String id,
                    @Nullable String branch) {

	Conversation(@NotNull ConversationData session, @NotNull AgentLabelSource backend, @NotNull String id) {
		this(session, backend, id, null);
	}

	public @NotNull ConversationData getData() {
		return session;
	}
}

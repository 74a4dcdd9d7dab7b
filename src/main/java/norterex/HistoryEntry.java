package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the panel tells about a session that has run: its agent, first prompt, last result and size.
 */
record HistoryEntry(@NotNull AgentId agentId, @Nullable String title, @Nullable String description,
        long timestamp, int messageCount, @NotNull RunOutcome status) {

    @NotNull
    public AgentId getAgentId() {
        return agentId;
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getMessageCount() {
        return messageCount;
    }

    @NotNull
    public RunOutcome getStatus() {
        return status;
    }
}

package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The record of one run of an agent in a conversation: what was launched, the sections of its output in order,
 * and how it ended.
 *
 * @param index       1-based position of the run in its conversation
 * @param startedAt   {@link System#currentTimeMillis()} at the start
 * @param backendKind the agent that ran
 */
record AgentRun(int index,
                @NotNull RunOutcome outcome,
                @NotNull List<RunSection> sections,
                boolean hasOmittedOutput,
                long startedAt,
                @NotNull String workingTree,
                @NotNull List<String> command,
                @NotNull LaunchSpec launchSpec,
                @Nullable String localSessionArea,
                @NotNull AgentContext backendKind,
                @Nullable String terminalSummary,
                @NotNull List<String> terminalLines,
                @Nullable Integer exitCode,
                @Nullable String sessionId,
                @Nullable RunUsage usage) {
}

package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Stops a launched Codex process; the callback runs once it has ended.
 */
final class CodexCanceller extends AgentTask {
  CodexCanceller(final @NotNull CodexSession session, final @NotNull Runnable terminatedCallback) {
    super(session, terminatedCallback);
  }
}

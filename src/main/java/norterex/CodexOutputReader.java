package norterex;

import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

/**
 * Runs a launched Codex process on an executor, reading its output into the run's log.
 */
final class CodexOutputReader extends AgentProcess {
  CodexOutputReader(final @NotNull CodexSession session, final @NotNull Executor executor, final @NotNull ProgressListener listener) {
    super(session, executor, listener);
  }
}

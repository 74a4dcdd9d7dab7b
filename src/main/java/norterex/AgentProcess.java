package norterex;

import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

/**
 * The run of a launched agent on an executor; the listener hears it start and end.
 */
class AgentProcess {
  AgentProcess(final @NotNull AgentState state, final @NotNull Executor executor, final @NotNull ProgressListener listener) {
    final AgentSession session = state.session();
    executor.execute(() -> {
      listener.started(1);
      try {
        session.run();
      } finally {
        listener.finished(1);
      }
    });
  }
}

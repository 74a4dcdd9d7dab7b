package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Control over a launched agent: stops it, and runs the callback once it has ended.
 */
class AgentTask {
  private final @NotNull AgentSession session;

  AgentTask(final @NotNull AgentState state, final @NotNull Runnable onComplete) {
    session = state.session();
    session.termination().thenRun(onComplete);
  }

  void stop() {
    session.stop();
  }
}

package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * What happened to a run, with the run as it then was.
 */
final class AgentRunChange {
  enum Type {
    REGISTERED, PUBLISHED, OUTPUT, SESSION, LIVE_CONTROL, CONTEXT, FINISHED, REMOVED
  }

  private final @NotNull TrackedRun run;
  private final @NotNull Type type;

  AgentRunChange(final @NotNull TrackedRun run, final @NotNull Type type) {
    this.run = run;
    this.type = type;
  }

  @NotNull TrackedRun getRun() {
    return run;
  }

  @NotNull Type getType() {
    return type;
  }
}

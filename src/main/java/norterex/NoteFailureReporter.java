/*
 * Callback told when writing a run's note fails; NO_OP ignores every report.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface NoteFailureReporter {
  @NotNull NoteFailureReporter NO_OP = (run, error) -> {};

  void report(@NotNull TrackedRun run,
              @NotNull Throwable error);
}

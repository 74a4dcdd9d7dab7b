package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Passes on an output line, or drops it by answering null.
 */
@FunctionalInterface
interface StdoutFilter {
  @Nullable OutputLine apply(@NotNull OutputLine line);
}

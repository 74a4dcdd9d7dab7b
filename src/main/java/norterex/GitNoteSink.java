package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Hears which notes of runs come and go, to show them.
 */
interface GitNoteSink {
  void noteAdded(@NotNull GitNote note);

  void noteRemoved(@NotNull GitNote note);
}

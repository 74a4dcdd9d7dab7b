package norterex;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A run's notes split into those already on a wanted ref and the spare ones, taken as the new refs are served.
 */
final class NotePartition {
  private final @NotNull Map<String, GitNote> exactMatches;
  private final @NotNull Deque<GitNote> spareNotes;

  NotePartition(final @NotNull Map<String, GitNote> exactMatches, final @NotNull Deque<GitNote> spareNotes) {
    this.exactMatches = exactMatches;
    this.spareNotes = spareNotes;
  }

  @Nullable GitNote takeExact(final @NotNull String ref) {
    return exactMatches.remove(ref);
  }

  @Nullable GitNote takeSpare() {
    return spareNotes.pollFirst();
  }

  /** The notes nothing took. */
  @NotNull List<GitNote> getUnused() {
    final List<GitNote> unused = new ArrayList<>(exactMatches.values());
    unused.addAll(spareNotes);
    return unused;
  }
}

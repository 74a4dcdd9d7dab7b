package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A run's Git note: the commit it hangs on, and what it says besides the run's state.
 */
final class GitNote {
  private final @NotNull String ref;
  private final @NotNull GitNoteData data;

  /** A note still to be written on the commit. */
  GitNote(final @NotNull String ref) {
    this(ref, GitNoteData.EMPTY);
  }

  GitNote(final @NotNull String ref, final @NotNull GitNoteData data) {
    this.ref = ref;
    this.data = data;
  }

  @NotNull String getRef() {
    return ref;
  }

  @NotNull GitNoteData getData() {
    return data;
  }
}

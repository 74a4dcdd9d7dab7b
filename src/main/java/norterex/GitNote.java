package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A run's Git note: the commit it hangs on, and what it says.
 */
final class GitNote {
  private final @NotNull String ref;
  private final @Nullable GitNoteState state;
  private final @NotNull GitNoteData data;

  /** A note still to be written on the commit. */
  GitNote(final @NotNull String ref) {
    this(ref, null, GitNoteData.EMPTY);
  }

  GitNote(final @NotNull String ref, final @Nullable GitNoteState state, final @NotNull GitNoteData data) {
    this.ref = ref;
    this.state = state;
    this.data = data;
  }

  @NotNull String getRef() {
    return ref;
  }

  @Nullable GitNoteState getState() {
    return state;
  }

  @NotNull GitNoteData getData() {
    return data;
  }
}

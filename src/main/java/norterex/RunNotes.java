package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The notes a run has written, in the order of its note refs.
 */
final class RunNotes {
  private final @NotNull List<GitNote> notes;

  RunNotes(final @NotNull List<GitNote> notes) {
    this.notes = List.copyOf(notes);
  }

  @NotNull List<GitNote> getNotes() {
    return notes;
  }

  @NotNull RunNotes withNotes(final @NotNull List<GitNote> notes) {
    return new RunNotes(notes);
  }
}

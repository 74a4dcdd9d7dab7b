package norterex;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Reads and writes runs' notes with {@code git notes} in the program's notes ref. A note's text is its state and
 * fields, one {@code name: value} a line.
 */
final class GitNoteService {
  /** The notes ref the program writes: refs/notes/norterex-agents. */
  static final String NOTES_REF = "norterex-agents";

  private final @NotNull ClientEnvironment client;

  GitNoteService(final @NotNull ClientEnvironment client) {
    this.client = client;
  }

  /** The note on the candidate's ref; fails where there is none. */
  @NotNull GitNote read(final @NotNull GitNote candidate) throws GitCommandException {
    final Map<String, String> fields = new LinkedHashMap<>();
    for (final String line : client.git(null, "notes", "--ref=" + NOTES_REF, "show", candidate.getRef()).split("\n")) {
      final int separator = line.indexOf(": ");
      if (separator > 0) {
        fields.put(line.substring(0, separator), line.substring(separator + 2));
      }
    }
    fields.remove("state");
    return new GitNote(candidate.getRef(), new GitNoteData(fields));
  }

  @NotNull GitNote create(final @NotNull GitNote note, final @NotNull GitNoteState state, final @NotNull GitNoteData data,
                          final @NotNull NoteWriteOptions options) throws GitCommandException {
    return write(note.getRef(), state, data, false);
  }

  @NotNull GitNote update(final @NotNull GitNote note, final @NotNull GitNoteState state, final @NotNull GitNoteData data,
                          final @NotNull NoteWriteOptions options) throws GitCommandException {
    return write(note.getRef(), state, data, true);
  }

  /** Writes the note on the new ref and removes it from its old one. */
  @NotNull GitNote move(final @NotNull GitNote note, final @NotNull String ref, final @NotNull GitNoteState state,
                        final @NotNull GitNoteData data, final @NotNull NoteWriteOptions options) throws GitCommandException {
    final GitNote moved = write(ref, state, data, true);
    client.git(null, "notes", "--ref=" + NOTES_REF, "remove", note.getRef());
    return moved;
  }

  void delete(final @NotNull GitNote note, final @NotNull NoteWriteOptions options) throws GitCommandException {
    client.git(null, "notes", "--ref=" + NOTES_REF, "remove", "--ignore-missing", note.getRef());
  }

  private @NotNull GitNote write(final @NotNull String ref, final @NotNull GitNoteState state, final @NotNull GitNoteData data,
                                 final boolean replace) throws GitCommandException {
    final StringBuilder text = new StringBuilder("state: ").append(state.name().toLowerCase(Locale.ROOT)).append('\n');
    data.fields().forEach((name, value) -> text.append(name).append(": ").append(value).append('\n'));
    if (replace) {
      client.git(text.toString(), "notes", "--ref=" + NOTES_REF, "add", "-f", "-F", "-", ref);
    } else {
      client.git(text.toString(), "notes", "--ref=" + NOTES_REF, "add", "-F", "-", ref);
    }
    return new GitNote(ref, data);
  }
}

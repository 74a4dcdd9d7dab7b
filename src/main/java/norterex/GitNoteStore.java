package norterex;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * The notes of runs known in one repository, one per run and commit.
 */
final class GitNoteStore {
  private final @NotNull Map<String, GitNote> notes = new LinkedHashMap<>();

  synchronized void add(final @NotNull GitNote note) {
    notes.put(key(note), note);
  }

  synchronized void remove(final @NotNull GitNote note) {
    notes.remove(key(note));
  }

  /** The values the notes have for a field, such as the names of the agents ("agent"). */
  synchronized @NotNull Set<String> getNames(final @NotNull String field) {
    return notes.values().stream().map(note -> note.getData().get(field)).filter(Objects::nonNull).collect(Collectors.toSet());
  }

  private static @NotNull String key(final @NotNull GitNote note) {
    return note.getRef() + " " + note.getData().get("run");
  }
}

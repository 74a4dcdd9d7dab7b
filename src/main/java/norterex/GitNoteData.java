package norterex;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a run's Git note says besides its state, as named fields in order.
 */
record GitNoteData(@NotNull Map<String, String> fields) {
  static final GitNoteData EMPTY = new GitNoteData(Map.of());

  @Nullable String get(final @NotNull String name) {
    return fields.get(name);
  }
}

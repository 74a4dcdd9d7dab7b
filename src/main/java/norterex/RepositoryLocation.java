package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A repository a run works in: its directory, and the name it is shown by.
 */
final class RepositoryLocation {
  private final @Nullable Path path;
  private final @NotNull String displayName;

  RepositoryLocation(final @Nullable Path path, final @NotNull String displayName) {
    this.path = path;
    this.displayName = displayName;
  }

  @Nullable Path getPath() {
    return path;
  }

  @NotNull String getDisplayName() {
    return displayName;
  }
}

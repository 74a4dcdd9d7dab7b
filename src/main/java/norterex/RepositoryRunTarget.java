package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A run's target that is a repository.
 */
final class RepositoryRunTarget {
  private final @NotNull RepositoryLocation root;

  RepositoryRunTarget(final @NotNull RepositoryLocation root) {
    this.root = root;
  }

  @NotNull RepositoryLocation getRoot() {
    return root;
  }
}

package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A submodule of a repository, named by its path relative to that repository.
 */
final class PlexusEntry {
    private final String name;
    private final NodeStatus status;

    PlexusEntry(@NotNull String name, @NotNull NodeStatus status) {
        this.name = name;
        this.status = status;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public NodeStatus getStatus() {
        return status;
    }
}

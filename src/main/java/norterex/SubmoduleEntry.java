package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A submodule of a repository, named by its path relative to that repository.
 */
final class SubmoduleEntry {
    /**
     * A path relative to the owning repository; findEntry compares it as a string.
     */
    private final String name;
    private final NodeStatus status;

    SubmoduleEntry(@NotNull String name, @NotNull NodeStatus status) {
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

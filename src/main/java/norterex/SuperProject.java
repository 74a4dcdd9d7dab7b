/*
 * Pairs a repository's location with its submodules, both set once at construction and returned
 * unchanged by the getters.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A repository that has submodules, at its location.
 */
final class SuperProject {
    private final NodeLocation location;
    /**
     * Stored as given, so any ordering comes from this object itself; none is applied here.
     */
    private final SortedSubmodules submodules;

    SuperProject(@NotNull NodeLocation location, @NotNull SortedSubmodules submodules) {
        this.location = location;
        this.submodules = submodules;
    }

    @NotNull
    public NodeLocation getLocation() {
        return location;
    }

    @NotNull
    public SortedSubmodules getSubmodules() {
        return submodules;
    }
}

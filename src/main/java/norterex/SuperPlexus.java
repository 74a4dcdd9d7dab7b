package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A repository that has submodules, at its location.
 */
final class SuperPlexus {
    private final NodeLocation location;
    private final SortedPlexus plexus;

    SuperPlexus(@NotNull NodeLocation location, @NotNull SortedPlexus plexus) {
        this.location = location;
        this.plexus = plexus;
    }

    @NotNull
    public NodeLocation getLocation() {
        return location;
    }

    @NotNull
    public SortedPlexus getPlexus() {
        return plexus;
    }
}

package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A submodule shown with the state its parent repository reports for it.
 */
record StatusNodeValue(@NotNull NodeLocation location, @NotNull SubmoduleState state, boolean active) implements NodeValue, LocatedNode {
    @Override
    @NotNull
    public NodeLocation getNodeLocation() {
        return location;
    }
}

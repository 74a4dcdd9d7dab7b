package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A repository shown by its location only.
 */
record PlainNodeValue(@NotNull NodeLocation location) implements NodeValue, LocatedNode {
    @Override
    @NotNull
    public NodeLocation getNodeLocation() {
        return location;
    }
}

package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A repository whose HEAD is on a branch: {@code target} is that branch.
 */
record RefValue(@NotNull NodeLocation location, @NotNull String target) implements NodeValue, LocatedNode {
    @Override
    @NotNull
    public NodeLocation getNodeLocation() {
        return location;
    }

    @NotNull
    public String getTarget() {
        return target;
    }
}

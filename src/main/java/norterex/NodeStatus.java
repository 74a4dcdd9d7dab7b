package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A submodule's state in its parent repository, and whether it is active (initialized and checked out).
 */
final class NodeStatus {
    private final SubmoduleState state;
    private final boolean active;

    NodeStatus(@NotNull SubmoduleState state, boolean active) {
        this.state = state;
        this.active = active;
    }

    @NotNull
    public SubmoduleState getState() {
        return state;
    }

    public boolean isActive() {
        return active;
    }
}

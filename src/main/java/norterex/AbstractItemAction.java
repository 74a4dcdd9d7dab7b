/*
 * Binds a fixed item to a cached enabled flag. updateState asks the subclass's isEligible and
 * stores the answer, isEnabled returns that stored answer, and run calls applyTo only when it is
 * true. The flag starts false, so run does nothing until updateState has been called.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * An action on one repository item, enabled while the item is eligible.
 */
abstract class AbstractItemAction {
    private final RepositoryItem item;
    private boolean enabled;

    protected AbstractItemAction(@NotNull RepositoryItem item) {
        this.item = item;
    }

    public final void updateState() {
        enabled = isEligible(item);
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void run() {
        if (enabled) {
            applyTo(item);
        }
    }

    protected abstract boolean isEligible(@NotNull RepositoryItem item);

    protected abstract void applyTo(@NotNull RepositoryItem item);
}

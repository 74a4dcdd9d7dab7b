package norterex;

import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

/**
 * The window whose actions run, parent of what they open.
 */
final class ActionHost {
    private final Shell window;

    ActionHost(@NotNull Shell window) {
        this.window = window;
    }

    @NotNull
    public Shell getWindow() {
        return window;
    }
}

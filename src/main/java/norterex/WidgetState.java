package norterex;

import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/**
 * Whether the controls of a panel can be used.
 */
enum WidgetState {
    ENABLED, DISABLED;

    public void apply(@NotNull Control control) {
        // Any value other than ENABLED disables the control.
        control.setEnabled(this == ENABLED);
    }
}

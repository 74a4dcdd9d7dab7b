package norterex;

import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

/**
 * Two or more panes divided by movable sashes.
 */
final class SashPanel extends SashForm {
    SashPanel(@NotNull Composite parent, int style) {
        super(parent, style);
    }
}

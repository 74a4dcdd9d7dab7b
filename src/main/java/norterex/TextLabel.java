package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

/**
 * A one-line label that shortens a text that is too long for it.
 */
final class TextLabel extends CLabel {
    TextLabel(@NotNull Composite parent) {
        super(parent, SWT.NONE);
    }

    public void setDisplayText(@NotNull String text) {
        setText(text);
    }
}

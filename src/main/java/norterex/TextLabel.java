package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

/**
 * A one-line label that shortens a text that is too long for it.
 */
final class TextLabel extends CLabel {
    /** The most characters the label asks room for; a longer text is shortened instead of widening its parent. */
    private static final int PREFERRED_CHARACTERS = 20;

    TextLabel(@NotNull Composite parent) {
        super(parent, SWT.NONE);
    }

    public void setDisplayText(@NotNull String text) {
        setText(text);
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        Point size = super.computeSize(wHint, hHint, changed);
        if (wHint == SWT.DEFAULT) {
            GC gc = new GC(this);
            size.x = Math.min(size.x, (int) (gc.getFontMetrics().getAverageCharacterWidth() * PREFERRED_CHARACTERS));
            gc.dispose();
        }
        return size;
    }
}

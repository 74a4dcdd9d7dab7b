/*
 * Keeps layout hints on SWT controls through setData, under fixed keys: a preferred size that
 * replaces the size the control computes, and margins. The readers cast each stored value back, so
 * each key must hold only its own type.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Layout hints kept on the controls themselves; the builders' layouts honour them.
 */
final class LayoutUtil {
    private static final String PREFERRED_SIZE = "norterex.preferredSize";
    private static final String MARGINS = "norterex.margins";
    /**
     * Returned when a control has no margins, so getMargins never returns null.
     */
    private static final Margins NO_MARGINS = new Margins(0, 0, 0, 0);

    private LayoutUtil() {
    }

    public static void setPreferredSize(@NotNull Control control, @NotNull Point size) {
        control.setData(PREFERRED_SIZE, size);
    }

    public static void setMargins(@NotNull Control control, @NotNull Margins margins) {
        control.setData(MARGINS, margins);
    }

    @NotNull
    public static Margins getMargins(@NotNull Control control) {
        Margins margins = getMarginsOrNull(control);
        return margins != null ? margins : NO_MARGINS;
    }

    @Nullable
    static Margins getMarginsOrNull(@NotNull Control control) {
        return (Margins) control.getData(MARGINS);
    }

    @NotNull
    static Point computePreferredSize(@NotNull Control control, boolean flushCache) {
        // A stored hint wins outright; flushCache matters only when SWT computes the size itself.
        Point hint = (Point) control.getData(PREFERRED_SIZE);
        return hint != null ? hint : control.computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache);
    }
}

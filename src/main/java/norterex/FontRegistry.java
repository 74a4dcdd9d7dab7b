package norterex;

import org.eclipse.swt.widgets.Display;

/**
 * The fonts the views share, bound to the SWT display of the first view that needs them.
 */
final class FontRegistry {
    private static Display display;

    private FontRegistry() {
    }

    public static void ensureInitialized() {
        if (display == null) {
            display = Checks.notNull(Display.getCurrent());
        }
    }
}

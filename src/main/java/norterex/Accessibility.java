/*
 * Gives an SWT control a fixed accessible name: a listener answers each screen reader's name query
 * with the given string.
 */
package norterex;

import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/**
 * Names controls for screen readers.
 */
final class Accessibility {
    /**
     * No instances; only the static method is used.
     */
    private Accessibility() {
    }

    public static void setName(@NotNull String name, @NotNull Control control) {
        control.getAccessible().addAccessibleListener(new AccessibleAdapter() {
            @Override
            public void getName(AccessibleEvent event) {
                event.result = name;
            }
        });
    }
}

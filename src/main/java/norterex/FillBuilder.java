/*
 * Lets a single control fill a composite by handing it to a LayoutBuilder made for that composite.
 * A new LayoutBuilder is created on every fill call.
 */
package norterex;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/**
 * Lets one child fill its composite.
 */
final class FillBuilder {
    @NotNull private final Composite composite;

    private FillBuilder(@NotNull Composite composite) {
        this.composite = composite;
    }

    @NotNull
    public static FillBuilder create(@NotNull Composite composite) {
        return new FillBuilder(composite);
    }

    public void fill(@NotNull Control control) {
        LayoutBuilder.create(composite).addFilling(control);
    }
}

package norterex;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/**
 * Stacks the children of a composite from top to bottom; a filling child takes the height that is left.
 */
final class LayoutBuilder {
    @NotNull private final GridBuilder grid;
    private final int column;

    private LayoutBuilder(@NotNull GridBuilder grid) {
        this.grid = grid;
        this.column = grid.addFillColumn();
    }

    @NotNull
    public static LayoutBuilder create(@NotNull Composite composite) {
        return new LayoutBuilder(GridBuilder.create(composite, false));
    }

    public void add(@NotNull Control control) {
        grid.place(control, column, grid.addRow());
    }

    public void addFilling(@NotNull Control control) {
        grid.place(control, column, grid.addFillRow());
    }
}

/*
 * Builds a one-column grid inside a new composite. Each added control is moved into that composite
 * and placed in a new row, so controls stack in call order. Gaps add a spacer row and fillers add
 * a fill row.
 */
package norterex;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/**
 * Stacks controls from top to bottom in a new composite; controls created elsewhere are moved into it.
 */
final class RowBuilder {
    @NotNull private final Composite composite;
    @NotNull private final GridBuilder grid;
    private final int column;

    private RowBuilder(@NotNull Composite composite) {
        this.composite = composite;
        this.grid = GridBuilder.create(composite, false);
        this.column = grid.addFillColumn();
    }

    @NotNull
    public static RowBuilder create(@NotNull Composite parent) {
        return new RowBuilder(WidgetFactory.createComposite(parent));
    }

    public void add(@NotNull Control control) {
        // Plain add uses FILL for both alignments.
        addAligned(control, Alignment.FILL);
    }

    public void addAligned(@NotNull Control control, @NotNull Alignment alignment) {
        // Moving the control here lets callers create it under any parent before adding it.
        control.setParent(composite);
        // Each call takes a fresh row; the control is placed with the caller's alignment and FILL.
        grid.placeAligned(control, column, grid.addRow(), alignment, Alignment.FILL);
    }

    public void addGap() {
        grid.addSpacerRow();
    }

    public void addFiller() {
        grid.addFillRow();
    }

    @NotNull
    public Composite getComposite() {
        return composite;
    }
}

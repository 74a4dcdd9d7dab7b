/*
 * An SWT Layout installed by create: callers add column and row tracks, each call returning the
 * new track's index, then place controls into cells by those indices. computeSize and layout both
 * measure the visible controls and grow tracks until each control plus spacing fits. layout then
 * spreads the client area's surplus or shortfall over the fill tracks. Auto and fill tracks start
 * at zero, and gap tracks start at 8 pixels.
 */
package norterex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;
import org.jetbrains.annotations.NotNull;

/**
 * A grid layout whose columns and rows are declared first and whose controls are then placed into cells.
 * Columns and rows are sized to their widest or highest visible control, fill ones share the remaining space
 * and invisible controls take no space.
 */
final class GridBuilder extends Layout {
    private static final int GAP = 8;
    private static final int SPACING = 4;
    private static final int MARGIN = 5;
    /**
     * The negative markers tell auto and fill tracks apart from fixed sizes; sizes() turns both
     * into a starting size of zero.
     */
    private static final int AUTO = -1;
    private static final int FILL = -2;

    /**
     * Column and row are track indices and the spans count tracks covered; alignment matters only
     * when it is CENTER, otherwise the cell is filled.
     */
    private record Cell(Control control, int column, int row, int columnSpan, int rowSpan,
            Alignment horizontal, Alignment vertical) {
    }

    @NotNull private final List<Integer> columns = new ArrayList<>();
    @NotNull private final List<Integer> rows = new ArrayList<>();
    @NotNull private final List<Cell> cells = new ArrayList<>();
    private final boolean defaultMargins;

    private GridBuilder(boolean defaultMargins) {
        this.defaultMargins = defaultMargins;
    }

    @NotNull
    public static GridBuilder create(@NotNull Composite composite, boolean defaultMargins) {
        GridBuilder builder = new GridBuilder(defaultMargins);
        composite.setLayout(builder);
        return builder;
    }

    public int addColumn() {
        return add(columns, AUTO);
    }

    public int addFillColumn() {
        return add(columns, FILL);
    }

    public int addGapColumn() {
        return add(columns, GAP);
    }

    public int addRow() {
        return add(rows, AUTO);
    }

    public int addFillRow() {
        return add(rows, FILL);
    }

    public int addSpacerRow() {
        return add(rows, GAP);
    }

    public void place(@NotNull Control control, int column, int row) {
        placeSpanning(control, column, row, 1, 1);
    }

    public void placeSpanning(@NotNull Control control, int column, int row, int columnSpan, int rowSpan) {
        cells.add(new Cell(control, column, row, columnSpan, rowSpan, Alignment.FILL, Alignment.FILL));
    }

    public void placeAligned(@NotNull Control control, int column, int row,
            @NotNull Alignment horizontal, @NotNull Alignment vertical) {
        cells.add(new Cell(control, column, row, 1, 1, horizontal, vertical));
    }

    @Override
    protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
        // The hints are not used: the size is the sum of all tracks, spacing included, plus the
        // margins.
        Margins margins = margins(composite);
        Map<Cell, Point> preferred = preferredSizes(flushCache);
        int[] widths = sizes(columns, true, preferred);
        int[] heights = sizes(rows, false, preferred);
        return new Point(total(widths) + margins.left + margins.right, total(heights) + margins.top + margins.bottom);
    }

    @Override
    protected void layout(Composite composite, boolean flushCache) {
        Margins margins = margins(composite);
        Rectangle area = composite.getClientArea();
        Map<Cell, Point> preferred = preferredSizes(flushCache);
        int[] xs = positions(sizes(columns, true, preferred), columns,
                area.x + margins.left, area.width - margins.left - margins.right);
        int[] ys = positions(sizes(rows, false, preferred), rows,
                area.y + margins.top, area.height - margins.top - margins.bottom);
        for (Map.Entry<Cell, Point> entry : preferred.entrySet()) {
            Cell cell = entry.getKey();
            Point size = entry.getValue();
            int x = xs[cell.column()];
            int y = ys[cell.row()];
            // The next track's start minus this one's gives the span's extent; SPACING comes off
            // because sizes() added it after each control, so tracks starting at 5 and 60 give a
            // width of 51.
            int width = xs[cell.column() + cell.columnSpan()] - x - SPACING;
            int height = ys[cell.row() + cell.rowSpan()] - y - SPACING;
            if (cell.horizontal() == Alignment.CENTER) {
                // Centering shifts the control by half the slack and shrinks it to its preferred
                // size; a width of 51 and a preferred width of 31 put it 10 pixels in.
                x += Math.max(0, (width - size.x) / 2);
                width = Math.min(width, size.x);
            }
            if (cell.vertical() == Alignment.CENTER) {
                y += Math.max(0, (height - size.y) / 2);
                height = Math.min(height, size.y);
            }
            // A fill track squeezed below its need can make the extent negative, so it is clamped
            // to zero.
            cell.control().setBounds(x, y, Math.max(0, width), Math.max(0, height));
        }
    }

    private static int add(@NotNull List<Integer> tracks, int kind) {
        tracks.add(kind);
        return tracks.size() - 1;
    }

    @NotNull
    private Margins margins(@NotNull Composite composite) {
        // Margins set on the composite itself win; otherwise the flag picks five pixels on each
        // side or LayoutUtil's own margins.
        Margins margins = LayoutUtil.getMarginsOrNull(composite);
        if (margins != null)
            return margins;
        return defaultMargins ? new Margins(MARGIN, MARGIN, MARGIN, MARGIN) : LayoutUtil.getMargins(composite);
    }

    /** The visible cells, each with the preferred size of its control. */
    @NotNull
    private Map<Cell, Point> preferredSizes(boolean flushCache) {
        Map<Cell, Point> sizes = new LinkedHashMap<>();
        for (Cell cell : cells) {
            // Disposed and hidden controls are left out of the map, so they neither size tracks
            // nor get bounds.
            if (!cell.control().isDisposed() && cell.control().getVisible())
                sizes.put(cell, LayoutUtil.computePreferredSize(cell.control(), flushCache));
        }
        return sizes;
    }

    /** Sizes of the tracks, each with the spacing after it when it holds something. */
    @NotNull
    private int[] sizes(@NotNull List<Integer> tracks, boolean horizontal, @NotNull Map<Cell, Point> preferred) {
        int[] sizes = new int[tracks.size()];
        for (int i = 0; i < sizes.length; i++)
            sizes[i] = Math.max(tracks.get(i), 0);
        // Pass one fits single-track cells and pass two the spanning ones, so a span adds only
        // what its tracks do not already give.
        for (int pass = 1; pass <= 2; pass++) {
            for (Map.Entry<Cell, Point> entry : preferred.entrySet()) {
                Cell cell = entry.getKey();
                int first = horizontal ? cell.column() : cell.row();
                int span = horizontal ? cell.columnSpan() : cell.rowSpan();
                if ((span == 1) != (pass == 1))
                    continue;
                Point size = entry.getValue();
                // What the control plus spacing needs beyond its tracks: a 30-wide control in a
                // 20-wide track still needs 14.
                int missing = (horizontal ? size.x : size.y) + SPACING;
                for (int i = first; i < first + span; i++)
                    missing -= sizes[i];
                if (missing > 0)
                    sizes[lastFill(tracks, first, span)] += missing;
            }
        }
        return sizes;
    }

    private static int lastFill(@NotNull List<Integer> tracks, int first, int span) {
        for (int i = first + span - 1; i >= first; i--) {
            if (tracks.get(i) == FILL)
                return i;
        }
        return first + span - 1;
    }

    private static int total(@NotNull int[] sizes) {
        int total = 0;
        for (int size : sizes)
            total += size;
        return total;
    }

    /** Start positions of the tracks plus the end of the last; fill tracks share what is left or missing. */
    @NotNull
    private static int[] positions(@NotNull int[] sizes, @NotNull List<Integer> tracks, int start, int available) {
        int fills = (int) tracks.stream().filter(kind -> kind == FILL).count();
        // extra is negative when the area is too small, and then the fill tracks shrink, though
        // never below zero.
        int extra = available - total(sizes);
        // The extra entry holds the end of the last track, which layout reads for cells that end
        // there.
        int[] positions = new int[sizes.length + 1];
        positions[0] = start;
        for (int i = 0; i < sizes.length; i++) {
            int size = sizes[i];
            if (fills > 0 && tracks.get(i) == FILL) {
                // Each fill track takes an equal share of what remains, so later tracks get the
                // rounding leftovers: 10 pixels over 3 fills gives 3, 3 and 4.
                int share = extra / fills;
                extra -= share;
                fills--;
                size = Math.max(0, size + share);
            }
            positions[i + 1] = positions[i] + size;
        }
        return positions;
    }
}

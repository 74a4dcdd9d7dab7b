package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An edge from a commit to one of its parents: the lane column it holds on the rows it passes,
 * the rows on which it is hidden, and the explicit points where it starts or ends by joining another lane.
 */
final class Connector {

	record Point(int row, int column, @NotNull ConnectorKind kind) {
	}

	static final class Flags {
		private int bits;

		void merge(@NotNull Flags other) {
			// Bitwise OR: merging only adds flags, never clears any.
			bits |= other.bits;
		}
	}

	private final RowNode source;
	private final RowNode target;
	private final List<RowNode> extraNodes = new ArrayList<>();
	private final Flags flags = new Flags();
	/**
	 * Holds null until a cost is set.
	 */
	private final AtomicReference<Integer> cost = new AtomicReference<>();
	// row -> column; written only by LaneTable
	final TreeMap<Integer, Integer> lane = new TreeMap<>();
	/**
	 * LaneTable.setActive writes this when it takes the edge off a row.
	 */
	boolean active;
	private @Nullable Integer startRow;
	private @Nullable Integer endRow;
	@Nullable Point startPoint;
	@Nullable Point endPoint;
	@Nullable Connector linked;

	Connector(@NotNull RowNode source, @NotNull RowNode target, boolean active) {
		this.source = source;
		this.target = target;
		this.active = active;
	}

	/**
	 * The column at the latest row the lane was recorded on, else {@code dflt}.
	 */
	static int columnAt(@NotNull Connector c, int dflt) {
		// lastEntry is the highest row, not the latest write: {3→1, 5→2} gives 2.
		return c.lane.isEmpty() ? dflt : c.lane.lastEntry().getValue();
	}

	public @NotNull RowNode source() {
		return source;
	}

	public @NotNull RowNode target() {
		return target;
	}

	public @NotNull RowNode getEnd() {
		return target;
	}

	public Object sourceKey() {
		return source.node();
	}

	public Object getStart() {
		return sourceKey();
	}

	public Object targetKey() {
		return target.node();
	}

	public Object getKey() {
		return targetKey();
	}

	public boolean isActive() {
		return active;
	}

	public @Nullable Integer startRow() {
		return startRow;
	}

	public void setStartRow(int row) {
		startRow = row;
	}

	public @Nullable Integer endRow() {
		return endRow;
	}

	public void setEndRow(int row) {
		endRow = row;
	}

	public void setStart(int row, int column, @NotNull ConnectorKind kind) {
		startPoint = new Point(row, column, kind);
	}

	public void setEnd(int row, int column, @NotNull ConnectorKind kind) {
		endPoint = new Point(row, column, kind);
	}

	/**
	 * From {@code row} on, this edge is drawn along {@code other}.
	 */
	public void link(int row, @NotNull Connector other) {
		linked = other;
	}

	public void attach(@NotNull RowNode joiner, @NotNull RowNode at) {
		extraNodes.add(joiner);
	}

	public @NotNull List<RowNode> extraNodes() {
		return extraNodes;
	}

	/**
	 * The largest column this edge touches at the row of {@code row}.
	 */
	public int heightFor(@NotNull RowNode row) {
		// Uses the column of the nearest recorded row at or above: lane {2→0, 6→3} at row 4 gives
		// 0; no such row gives -1.
		Map.Entry<Integer, Integer> at = lane.floorEntry(row.row());
		int height = at != null ? at.getValue() : -1;
		// A start or end point on this row can reach farther right than the lane column.
		for (Point point : new Point[]{startPoint, endPoint}) {
			if (point != null && point.row() == row.row()) {
				height = Math.max(height, point.column());
			}
		}
		return height;
	}

	public int distanceTo(@NotNull RowNode row) {
		return heightFor(row);
	}

	public @NotNull Flags flags() {
		return flags;
	}

	public @NotNull AtomicReference<Integer> getCost() {
		return cost;
	}
}

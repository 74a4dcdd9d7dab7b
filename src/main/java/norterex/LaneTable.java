package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The lanes of one row: index = column, null = free. Every change records the new column of the moved
 * connectors at this row.
 */
final class LaneTable {

	private final int row;
	private final List<Connector> lanes = new ArrayList<>();
	private final List<Connector> view = Collections.unmodifiableList(lanes);
	/**
	 * Columns kept free for inserts on this row; place and occupy ignore this set.
	 */
	private final Set<Integer> kept = new HashSet<>();

	private LaneTable(int row) {
		this.row = row;
	}

	/**
	 * The lanes of the row after {@code previous}, from the connectors that pass it and do not end in it.
	 */
	static @NotNull LaneTable create(@NotNull RowNode previous, int limit) {
		// The table describes the row after previous, not previous itself.
		LaneTable table = new LaneTable(previous.row() + 1);
		for (Connector connector : previous.activeConnectors()) {
			Connector.Point end = connector.endPoint;
			// Connectors never given a column are skipped, as are those whose end point lies on
			// previous or an earlier row.
			if (!connector.lane.isEmpty() && (end == null || end.row() > previous.row())) {
				// Not recorded: this row's column is the same as the last recorded one, and
				// floorEntry lookups carry it down.
				table.occupy(connector, Connector.columnAt(connector, -1), false);
			}
		}
		return table;
	}

	static @NotNull LaneTable open(@NotNull RowNode previous, boolean unused) {
		return create(previous, Integer.MAX_VALUE);
	}

	public @NotNull List<Connector> entries() {
		return view;
	}

	public @NotNull List<Connector> getLanes() {
		return view;
	}

	public @NotNull List<Connector> getSlots() {
		return view;
	}

	public @NotNull List<Connector> initialEntries() {
		// A copy, unaffected by later changes to this table.
		return new ArrayList<>(lanes);
	}

	public @Nullable Integer indexOf(@NotNull Connector connector) {
		int index = lanes.indexOf(connector);
		return index >= 0 ? index : null;
	}

	public @Nullable Integer columnOf(@NotNull Connector connector) {
		return indexOf(connector);
	}

	public @Nullable Connector connectorAt(@NotNull RowNode node) {
		List<Connector> connectors = outgoing(node);
		return connectors.isEmpty() ? null : connectors.getFirst();
	}

	/**
	 * The connectors ending at {@code node}, in column order.
	 */
	public @NotNull List<Connector> outgoing(@NotNull RowNode node) {
		List<Connector> connectors = new ArrayList<>();
		for (Connector connector : lanes) {
			// Free columns are null and skipped; the result keeps left-to-right column order.
			if (connector != null && connector.target() == node) {
				connectors.add(connector);
			}
		}
		return connectors;
	}

	public @NotNull List<Connector> connectorsOf(@NotNull RowNode node) {
		return outgoing(node);
	}

	public boolean isFree(int column) {
		// Any column past the end counts as free.
		return column >= lanes.size() || lanes.get(column) == null;
	}

	/**
	 * Takes the connector off this row.
	 */
	public void setActive(@NotNull Connector connector, boolean active) {
		int index = lanes.indexOf(connector);
		if (index >= 0) {
			// Set to null rather than removed, so the columns to the right keep their indexes.
			lanes.set(index, null);
		}
		// Only this row's record is dropped; earlier rows keep their columns.
		connector.lane.remove(row);
		connector.active = active;
	}

	public void release(@NotNull Connector connector, boolean active) {
		setActive(connector, active);
	}

	/**
	 * Puts the connector into the first free column from {@code column} (default: its source's column) on.
	 */
	public void insert(@NotNull Connector connector, @Nullable Integer column) {
		int index = column != null ? column : connector.source().column();
		// May run past the end; occupy then pads with nulls up to the chosen index.
		while (!isFree(index) || kept.contains(index)) {
			index++;
		}
		occupy(connector, index, true);
	}

	public void put(@NotNull Connector connector, @Nullable Integer column) {
		insert(connector, column);
	}

	/**
	 * Moves the connector to exactly {@code column}, shifting an occupant and the lanes right of it.
	 */
	public void place(@NotNull Connector connector, int column, boolean unused) {
		int index = lanes.indexOf(connector);
		// The old column is cleared first, so the connector never holds two columns.
		if (index >= 0) {
			lanes.set(index, null);
		}
		if (!isFree(column)) {
			// An occupied target column is shifted one to the right, together with everything
			// after it.
			reserve(column);
		}
		occupy(connector, column, true);
	}

	public void placeAt(@NotNull Connector connector, int column, boolean unused) {
		place(connector, column, unused);
	}

	/**
	 * Inserts a free column, shifting the lanes from {@code column} on right.
	 */
	public void reserve(int column) {
		// At or past the end there is nothing to shift; occupy pads later when needed.
		if (column >= lanes.size()) {
			return;
		}
		lanes.add(column, null);
		// Every shifted connector records its new column at this row: inserting at 1 moves the
		// occupant of 1 to 2 and records 2.
		for (int i = column + 1; i < lanes.size(); i++) {
			if (lanes.get(i) != null) {
				lanes.get(i).lane.put(row, i);
			}
		}
	}

	public void insertLane(int column) {
		reserve(column);
	}

	/**
	 * Keeps {@code column} free for this row's inserts.
	 */
	public void extend(@Nullable Integer column, boolean strict) {
		if (column == null) {
			return;
		}
		// Non-strict keeps even an occupied column, which then only keeps inserts away from it.
		if (strict && !isFree(column)) {
			reserve(column);
		}
		kept.add(column);
	}

	/**
	 * Drops the free columns at the end.
	 */
	public void trim() {
		// Only trailing free columns go; inner ones stay so that column indexes do not shift.
		while (!lanes.isEmpty() && lanes.getLast() == null) {
			lanes.removeLast();
		}
	}

	public void compact() {
		trim();
	}

	private void occupy(@NotNull Connector connector, int column, boolean record) {
		// Pads with free columns, so a column far past the end can be taken directly.
		while (lanes.size() <= column) {
			lanes.add(null);
		}
		lanes.set(column, connector);
		if (record) {
			connector.lane.put(row, column);
		}
	}
}

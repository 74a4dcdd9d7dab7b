/*
 * Holds a commit row's layout state: the wrapped node, its row index, column and max index, a
 * label slot, and active and inactive connector lists. Several getters return the same field under
 * two names, and setExtent is another name for setMaxIndex.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * One commit's row in a layout: its index, column, width and the connectors drawn on it.
 */
final class RowNode {

	private final Object node;
	private final RowSlot slot = new RowSlot();
	private final List<Connector> activeConnectors = new ArrayList<>();
	private final List<Connector> inactiveConnectors = new ArrayList<>();
	/**
	 * -1 means no index has been set yet; row() and getIndex() both return it.
	 */
	private int index = -1;
	private int column;
	private int maxIndex;
	private boolean done;

	RowNode(@NotNull Object node) {
		this.node = node;
	}

	public @NotNull Object node() {
		return node;
	}

	public @NotNull Object getNode() {
		return node;
	}

	public int row() {
		return index;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int column() {
		return column;
	}

	public int getColumn() {
		return column;
	}

	public void setColumn(int column) {
		this.column = column;
	}

	public int maxIndex() {
		return maxIndex;
	}

	public void setMaxIndex(int maxIndex) {
		this.maxIndex = maxIndex;
	}

	public void setExtent(int extent) {
		setMaxIndex(extent);
	}

	public @NotNull List<Connector> activeConnectors() {
		return activeConnectors;
	}

	/**
	 * Returns the same list as activeConnectors(), not a copy, so changes to it show in the row.
	 */
	public @NotNull List<Connector> getConnectors() {
		return activeConnectors;
	}

	public @NotNull List<Connector> inactiveConnectors() {
		return inactiveConnectors;
	}

	public @NotNull RowSlot slot() {
		return slot;
	}

	/**
	 * Whether the row has been laid out.
	 */
	public boolean isActive() {
		// False until markDone is called, and nothing resets it.
		return done;
	}

	void markDone() {
		done = true;
	}

	/**
	 * Only the inactive connectors are dropped; the active ones stay.
	 */
	public void release() {
		inactiveConnectors.clear();
	}
}

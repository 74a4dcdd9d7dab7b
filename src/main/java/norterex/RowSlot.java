package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A row's label in the label order of the lanes, and the smallest label of a child that continues in it.
 */
final class RowSlot {

	private int index = Integer.MAX_VALUE;
	private @Nullable Integer pending;
	private @Nullable RowSlot parent;

	public int index() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void link(@NotNull RowSlot parent, int childLabel, boolean first) {
		this.parent = parent;
		if (first) {
			parent.pending = parent.pending == null ? childLabel : Math.min(parent.pending, childLabel);
		}
	}

	public @Nullable RowSlot parent() {
		return parent;
	}

	public int bottom() {
		return pending != null ? pending : index;
	}

	public void clearPending() {
		pending = null;
	}
}

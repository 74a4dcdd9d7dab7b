package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * One line of the commit list.
 */
record LineEntry(@NotNull RowNode node) {

	public @NotNull RowNode getRow() {
		return node;
	}
}

/*
 * An immutable edit that replaces length characters starting at offset with the replacement text.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Replaces the given range of a text.
 */
final class TextEdit {

	private final int offset;
	private final int length;
	private final @NotNull String replacement;

	TextEdit(int offset, int length, @NotNull String replacement) {
		this.offset = offset;
		this.length = length;
		this.replacement = replacement;
	}

	public int getOffset() {
		return offset;
	}

	public int getLength() {
		return length;
	}

	public @NotNull String getReplacement() {
		return replacement;
	}

	/**
	 * False only when nothing is removed and nothing is inserted: (5, 0, "") changes nothing,
	 * while (5, 0, "x") is an insertion.
	 */
	public boolean hasChanges() {
		return length > 0 || !replacement.isEmpty();
	}
}

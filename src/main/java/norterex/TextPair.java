/*
 * Holds two TextLines as a left and a right side, fixed at construction.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class TextPair {

	private final TextLines left;
	private final TextLines right;

	TextPair(@NotNull TextLines left, @NotNull TextLines right) {
		this.left = left;
		this.right = right;
	}

	@NotNull
	TextLines getLeft() {
		return left;
	}

	@NotNull
	TextLines getRight() {
		return right;
	}
}

package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Lines on the sides of a compare; the end is inclusive.
 */
interface LineSpan {
	int start(@NotNull TextSide side);

	int end(@NotNull TextSide side);
}

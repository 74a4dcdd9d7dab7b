package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A block of a line diff. Ends are inclusive; an empty side ends one line before it starts.
 */
interface LineRange extends LineSpan {
	int getLeftStart();

	int getLeftEnd();

	int getRightStart();

	int getRightEnd();

	@Override
	default int start(@NotNull TextSide side) {
		return side == TextSide.LEFT ? getLeftStart() : getRightStart();
	}

	@Override
	default int end(@NotNull TextSide side) {
		return side == TextSide.LEFT ? getLeftEnd() : getRightEnd();
	}
}

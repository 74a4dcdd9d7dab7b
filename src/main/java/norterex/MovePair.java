package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The two sides of a modified block.
 */
record MovePair(@NotNull BlockMatcher left, @NotNull BlockMatcher right) {
}

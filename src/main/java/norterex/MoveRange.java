package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The lines {@code start} to {@code endExcl} (exclusive) of a text.
 */
record MoveRange(@NotNull TextLines lines, int start, int endExcl) {
}

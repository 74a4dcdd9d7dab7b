package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A run of equal tokens in two blocks, and its weight.
 */
record Region(@NotNull Span firstSpan, @NotNull Span secondSpan, int weight) {
}

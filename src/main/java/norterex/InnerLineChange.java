package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The token changes of the block starting at the given lines.
 */
record InnerLineChange(int leftStart, int rightStart, @NotNull SimilarityScore score) {
}

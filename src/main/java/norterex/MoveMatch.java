package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lines removed on the left that reappear on the right, with their token changes if known.
 */
record MoveMatch(@NotNull MoveRange left, @NotNull MoveRange right, @NotNull BlockRelation relation,
		@Nullable SimilarityScore similarity) {
}

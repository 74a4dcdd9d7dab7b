package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The changed token ranges of each line of a block's left and right side.
 */
final class SimilarityScore {

	private final List<TokenRange>[] leftTokens;
	private final List<TokenRange>[] rightTokens;

	SimilarityScore(@NotNull List<TokenRange>[] leftTokens, @NotNull List<TokenRange>[] rightTokens) {
		this.leftTokens = leftTokens;
		this.rightTokens = rightTokens;
	}

	@NotNull
	List<TokenRange>[] getLeftTokens() {
		return leftTokens;
	}

	@NotNull
	List<TokenRange>[] getRightTokens() {
		return rightTokens;
	}

	/** True if no line of either side has a change. */
	static boolean isEmpty(@Nullable SimilarityScore score) {
		return score == null || isEmpty(score.leftTokens) && isEmpty(score.rightTokens);
	}

	private static boolean isEmpty(@NotNull List<TokenRange>[] lines) {
		for (List<TokenRange> line : lines) {
			if (!line.isEmpty()) {
				return false;
			}
		}
		return true;
	}
}

package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Turns the token changes of a block into the block's inner-line change.
 */
final class TokenChangeSplitter {

	private TokenChangeSplitter() {
	}

	/** Adds the range and its change, or nothing if no token changed. */
	static void split(@NotNull LineRange range, @NotNull SimilarityScore score, @NotNull TokenizedText left,
			@NotNull TokenizedText right, @NotNull List<LineRange> blocks, @NotNull List<InnerLineChange> changes) {
		if (!SimilarityScore.isEmpty(score)) {
			changes.add(new InnerLineChange(range.getLeftStart(), range.getRightStart(), score));
			blocks.add(range);
		}
	}
}

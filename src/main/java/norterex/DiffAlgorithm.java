package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A step of the move detection pipeline, and what its steps share.
 */
interface DiffAlgorithm {

	/** The scorer for block pairs of {@code relation}; pairs with a related diff must be more alike. */
	@NotNull
	static SimilarityScorer forRelation(@NotNull BlockRelation relation) {
		final int defaultPercent = switch (relation) {
			case PRIMARY_PRIMARY -> 60;
			case RELATED_PRIMARY -> 70;
		};
		return new SimilarityScorer(ProbabilityTable.of(defaultPercent, DiffEngine.weightsFor(relation).first(),
				new int[] {4, 8, 16, 32},
				new double[] {0.95, 0.85, 0.75, 0.65}));
	}

	/**
	 * False if dropping the first ({@code atStart}) or last token of one of the blocks raises their score, that
	 * is, if that token is not part of the match.
	 */
	static boolean isConsistent(@NotNull BlockMatcher first, @NotNull BlockMatcher second, boolean atStart, double bound,
			@NotNull SimilarityScorer scorer, @NotNull CancellationCheck cancellation) throws CancelledException {
		final double score = scorer.compareBounded(first, second, bound, cancellation).getScore();
		return !(first.getTokenCount() > 1 && scorer.compareBounded(trim(first, atStart), second, bound, cancellation).getScore() > score)
				&& !(second.getTokenCount() > 1 && scorer.compareBounded(first, trim(second, atStart), bound, cancellation).getScore() > score);
	}

	@NotNull
	private static BlockMatcher trim(@NotNull BlockMatcher block, boolean atStart) {
		return atStart ? block.range(block.start + 1, block.end) : block.range(block.start, block.end - 1);
	}
}

/*
 * Filters the modified block pairs of a move result for one block relation. A pair is in scope
 * when its left block's side matches the mode, and each in-scope pair is scored. Similar pairs are
 * dropped. For a dissimilar pair, one side may pass the sub-block size checks and join the removed
 * or added lines. All limits come from integer properties.
 */
package norterex;

import com.syntevo.q.core.prop.IntProperty;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Filter step of the pipeline. Modified pairs in scope whose sides are similar enough are
 * dropped; otherwise a side that qualifies as a moved sub-block is moved to the removed or
 * added lines. Pairs out of scope are kept.
 */
class MoveFilter implements DiffAlgorithm {

	private static final IntProperty maxRemovedTokenCount = new MaxRemovedSubBlockTokenCountProp();
	private static final IntProperty maxRemovedTokenWeight = new MaxRemovedSubBlockTokenWeightProp();
	private static final IntProperty minTokenCountSurplus = new MinSubBlockTokenCountSurplusProp();
	private static final IntProperty minTokenWeightSurplus = new MinSubBlockTokenWeightSurplusProp();
	private static final IntProperty similarityThreshold = new ModifiedBlockSimilarityThresholdProp();

	@NotNull
	private final BlockRelation mode;
	private final BlockSize similarityBound;
	private final BlockSize removedLimit;
	private final BlockSize surplusLimit;
	private final SimilarityScorer scorer = createScorer();

	/**
	 * Property values are read once here, so a filter that was built earlier keeps the limits it
	 * started with.
	 */
	MoveFilter(@NotNull BlockRelation mode, @NotNull DiffSettings settings) {
		this.mode = mode;
		similarityBound = settings.weights();
		removedLimit = new BlockSize(maxRemovedTokenCount.getValue(), maxRemovedTokenWeight.getValue());
		surplusLimit = new BlockSize(minTokenCountSurplus.getValue(), minTokenWeightSurplus.getValue());
	}

	@NotNull
	public MoveResult filter(@NotNull MoveResult result, @NotNull CancellationCheck cancelCheck) throws CancelledException {
		List<BlockMatcher> removedLeft = new ArrayList<>();
		List<BlockMatcher> removedRight = new ArrayList<>();
		List<MovePair> kept = new ArrayList<>();
		for (MovePair moved : result.pairs()) {
			cancelCheck.checkCancelled(0);
			// PRIMARY_PRIMARY takes the pairs whose left block is on the primary side, and
			// RELATED_PRIMARY takes those whose left block is not.
			boolean inScope = switch (this.mode) {
				case PRIMARY_PRIMARY -> moved.left().side.isPrimary();
				case RELATED_PRIMARY -> !moved.left().side.isPrimary();
			};
			if (!inScope) {
				kept.add(moved);
				continue;
			}
			if (scorer.compare(moved.left(), moved.right(), cancelCheck).isSimilar()) {
				continue;
			}
			// The left side is tried first, so when both sides qualify only the left one is added;
			// if neither qualifies, the pair is simply dropped from the result.
			if (isSubBlockMove(moved.left(), moved.right())) {
				removedLeft.add(moved.left());
			} else if (isSubBlockMove(moved.right(), moved.left())) {
				removedRight.add(moved.right());
			}
		}
		return result.withFiltered(
				result.leftLines().plus(removedLeft),
				result.rightLines().plus(removedRight),
				kept);
	}

	private boolean isSubBlockMove(@NotNull BlockMatcher removed, @NotNull BlockMatcher other) {
		BlockSize removedSize = removed.size();
		BlockSize otherSize = other.size();
		// The difference is taken per component; for example, removed (20, 60) against other (10,
		// 30) gives (10, 30).
		BlockSize delta = new BlockSize(
				removedSize.first() - otherSize.first(),
				removedSize.second() - otherSize.second());
		return removedSize.fitsWithin(similarityBound)
				&& removedLimit.fitsWithin(otherSize)
				&& delta.fitsWithin(surplusLimit);
	}

	/**
	 * The threshold comes from the similarity property, and the four sizes and probabilities are
	 * passed in the order given.
	 */
	private static SimilarityScorer createScorer() {
		ProbabilityTable probabilities = ProbabilityTable.of(similarityThreshold.getValue(), 0,
				new int[] {4, 8, 16, 32},
				new double[] {0.95, 0.85, 0.75, 0.65});
		return new SimilarityScorer(probabilities);
	}
}

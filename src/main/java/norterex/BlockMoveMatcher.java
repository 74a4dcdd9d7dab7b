package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** Builds and links the move blocks of a diff. */
final class BlockMoveMatcher {

	/**
	 * One set of default weights, shared by every match call of this matcher.
	 */
	@NotNull
	private final MatchWeights weights = BlockMatcher.defaultWeights();

	/** Builds the move blocks of {@code input} and links them. */
	@NotNull
	MoveResult match(@NotNull DiffInput input, @NotNull MatchScope scope, @NotNull CancellationCheck cancelCheck)
			throws CancelledException {
		return MoveAnalyzer.computeMoves(input, scope, weights, cancelCheck);
	}

	/** Adds the blocks matched for each source to the existing result. */
	@NotNull
	MoveResult matchRelated(@NotNull MoveResult result, @NotNull List<TokenSource> sources,
			@NotNull CancellationCheck cancelCheck) throws CancelledException {
		// Earlier lines and pairs are kept, and each source's results are appended in source
		// order. Matches and related matches pass through unchanged. Empty sources give an equal
		// result.
		MoveLineSet left = result.leftLines();
		MoveLineSet right = result.rightLines();
		List<MovePair> pairs = new ArrayList<>(result.pairs());
		for (TokenSource source : sources) {
			cancelCheck.checkCancelled(0);
			MoveResult fresh = match(source.tokens(), MatchScope.of(source), cancelCheck);
			left = left.plus(fresh.leftLines());
			right = right.plus(fresh.rightLines());
			pairs.addAll(fresh.pairs());
		}
		return new MoveResult(result.matches(), result.relatedMatches(), left, right, pairs);
	}

}

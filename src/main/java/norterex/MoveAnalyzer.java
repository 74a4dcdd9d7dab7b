package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Detects moved blocks in a file diff. {@link #none} does no detection;
 * {@link AsyncMoveAnalyzer} runs the detection asynchronously.
 */
public abstract class MoveAnalyzer {

	/** No-op analyzer: always returns {@link MoveAnalysis#EMPTY}. */
	public static final MoveAnalyzer none = new NoOpMoveAnalyzer();

	/**
	 * Shared immutable result for the no-match case, so no list is allocated.
	 */
	private static final List<MoveMatch> emptyList = List.of();

	/**
	 * Starts move detection for the diff {@code input} identified by {@code identity}.
	 */
	@NotNull
	public abstract MoveAnalysis analyze(@NotNull Object identity, @NotNull DiffInput input,
			@NotNull CancellationCheck cancelCheck) throws CancelledException;

	/**
	 * Creates the pipeline settings for {@code relation}.
	 */
	@NotNull
	static DiffSettings createSettings(@NotNull BlockRelation relation) {
		return new DiffSettings(DiffAlgorithm.forRelation(relation), DiffEngine.weightsFor(relation));
	}

	/**
	 * Classifies each range of {@code input} as removed, added or modified, creates the block
	 * sides for it and links all left sides with all right sides using {@code weights}.
	 */
	@NotNull
	static MoveResult computeMoves(@NotNull DiffInput input, @NotNull MatchScope scope,
			@NotNull MatchWeights weights, @NotNull CancellationCheck cancelCheck) throws CancelledException {
		// Pure removed and added blocks go to the line sets, and modified ranges become pairs. A
		// range with both sides empty is skipped.
		List<BlockMatcher> removedLeftBlocks = new ArrayList<>();
		List<BlockMatcher> addedRightBlocks = new ArrayList<>();
		List<MovePair> modifiedPairs = new ArrayList<>();
		for (LineRange range : input.ranges()) {
			cancelCheck.checkCancelled(0);
			if (isRemoved(range)) {
				removedLeftBlocks.add(BlockMatcher.create(input.left(), range.getLeftStart(), range.getLeftEnd(), range,
						MoveType.REMOVED, scope));
			} else if (isAdded(range)) {
				addedRightBlocks.add(BlockMatcher.create(input.right(), range.getRightStart(), range.getRightEnd(), range,
						MoveType.ADDED, scope));
			} else if (isModified(range)) {
				// A modified range contributes its left side typed REMOVED and its right side
				// typed ADDED.
				BlockMatcher leftBlock = BlockMatcher.create(input.left(), range.getLeftStart(), range.getLeftEnd(), range,
						MoveType.REMOVED, scope);
				BlockMatcher rightBlock = BlockMatcher.create(input.right(), range.getRightStart(), range.getRightEnd(), range,
						MoveType.ADDED, scope);
				modifiedPairs.add(new MovePair(leftBlock, rightBlock));
			}
		}

		// Every left-hand side, pure or modified, is linked against every right-hand side. Pure
		// blocks come first in each list.
		List<BlockMatcher> sides = new ArrayList<>(removedLeftBlocks);
		List<BlockMatcher> otherSides = new ArrayList<>(addedRightBlocks);
		for (MovePair moved : modifiedPairs) {
			sides.add(moved.left());
			otherSides.add(moved.right());
		}
		BlockMatcher.link(sides, otherSides, weights);

		// Modified sides stay only in the pairs; MoveFilter may later add them to the line sets.
		return new MoveResult(List.of(), List.of(),
				MoveLineSet.ofLeft(removedLeftBlocks),
				MoveLineSet.ofRight(addedRightBlocks),
				modifiedPairs);
	}

	/**
	 * Creates a move for each block pair of {@code result} whose sides are not used by an
	 * earlier pair, together with the similarity of its blocks.
	 */
	@NotNull
	static List<MoveMatch> buildMoves(@NotNull DiffInput input, @NotNull MoveResult result,
			@NotNull CancellationCheck cancelCheck) throws CancelledException {
		if (result.matches().isEmpty()) {
			return emptyList;
		}
		// Spans are compared by reference. The first pair using a span claims it, and later pairs
		// touching either claimed span are dropped, so match order decides.
		Set<LineSpan> matchedSpans = Collections.newSetFromMap(new IdentityHashMap<>());
		List<MoveMatch> moves = new ArrayList<>();
		for (BlockPair blockPair : result.matches()) {
			cancelCheck.checkCancelled(0);
			if (matchedSpans.contains(blockPair.left().span) || matchedSpans.contains(blockPair.right().span)) {
				continue;
			}
			matchedSpans.add(blockPair.left().span);
			matchedSpans.add(blockPair.right().span);
			moves.add(createMatch(blockPair, similarityOf(blockPair, input.similarityMeasure(), cancelCheck)));
		}
		return List.copyOf(moves);
	}

	/**
	 * Refines the moves of {@code identity}'s diff with the related {@code sources}.
	 * Does nothing by default.
	 */
	public void onChanged(@NotNull Object identity, @NotNull List<TokenSource> sources, @NotNull CancellationCheck cancelCheck) {
		// default no-op
	}

	/**
	 * Delivers the final moves of {@code identity}'s diff if they changed. Does nothing by default.
	 */
	public void cancelFor(@NotNull Object identity) {
	}

	/**
	 * Cancels any running detection. Does nothing by default.
	 */
	public void cancel() {
	}

	@NotNull
	private static MoveMatch createMatch(@NotNull BlockPair pair, @Nullable SimilarityScore similarity) {
		return new MoveMatch(
				createSide(pair.left(), TextSide.LEFT),
				createSide(pair.right(), TextSide.RIGHT),
				pair.relation(),
				similarity);
	}

	@NotNull
	private static MoveRange createSide(@NotNull BlockMatcher side, @NotNull TextSide textSide) {
		// Span ends are inclusive and the +1 makes the end exclusive: span 4..6 gives 4 to 7.
		return new MoveRange(side.side.lines(), side.span.start(textSide), side.span.end(textSide) + 1);
	}

	private static boolean isRemoved(@NotNull LineRange range) {
		// Starts and ends are inclusive, and a start past its end means an empty side. For
		// example, left 3..5 with right 7..6 is a removal of three lines.
		return range.getLeftStart() <= range.getLeftEnd() && range.getRightStart() > range.getRightEnd();
	}

	private static boolean isAdded(@NotNull LineRange range) {
		return range.getLeftStart() > range.getLeftEnd() && range.getRightStart() <= range.getRightEnd();
	}

	private static boolean isModified(@NotNull LineRange range) {
		return range.getLeftStart() <= range.getLeftEnd() && range.getRightStart() <= range.getRightEnd();
	}

	/** The similarity of the pair's blocks, or {@code null} if its computation was aborted. */
	@Nullable
	private static SimilarityScore similarityOf(@NotNull BlockPair pair, @NotNull SimilarityMeasure measure,
			@NotNull CancellationCheck cancelCheck) throws CancelledException {
		try {
			return measure.measure(pair.left().block(), pair.right().block(), cancelCheck);
		} catch (CancelledException e) {
			// Only the caller's own cancellation propagates. If the measure gave up while the
			// caller is live, the move gets a null similarity.
			cancelCheck.checkCancelled(0);
			return null;
		}
	}

}

/*
 * Keeps the match result and the last reported moves of one diff across calls. detect must run
 * first. It matches the whole input, then runs pair matching, filtering and diffing in the primary
 * relation, and reports moves twice. refine then extends that stored result with related sources,
 * using the same steps in the related relation.
 */
package norterex;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Stateful matching worker over one file diff. */
final class MoveSession {

	@NotNull
	private final DiffInput input;
	@NotNull
	private final BlockMoveMatcher matcher = new BlockMoveMatcher();
	/**
	 * This is null until detect assigns it; refine passes it to requireNonNull, so refine throws
	 * if detect has not run yet.
	 */
	@Nullable
	private MoveResult result;
	@NotNull
	private List<MoveMatch> moves = List.of();

	MoveSession(@NotNull DiffInput input) {
		this.input = input;
	}

	/** Runs the primary pipeline, passing the intermediate and the final moves to {@code consumer}. */
	@NotNull
	List<MoveMatch> detect(@NotNull CancellationCheck cancelCheck, @NotNull Consumer consumer)
			throws CancelledException {
		BlockRelation mode = BlockRelation.PRIMARY_PRIMARY;
		DiffSettings settings = MoveAnalyzer.createSettings(mode);
		result = this.matcher.match(this.input, MatchScope.ALL, cancelCheck);
		result = new PairMatcher(mode, settings).filter(result, cancelCheck);
		// Early moves are reported after pair matching only, before filtering and diffing change
		// the result.
		consumer.accept(MoveAnalyzer.buildMoves(this.input, result, cancelCheck));
		result = new MoveFilter(mode, settings).filter(result, cancelCheck);
		result = new DiffEngine(mode, settings).diff(result, cancelCheck);
		moves = MoveAnalyzer.buildMoves(this.input, result, cancelCheck);
		consumer.accept(moves);
		return moves;
	}

	/** Runs the related pipeline for {@code sources}, reusing equal moves already reported. */
	@NotNull
	List<MoveMatch> refine(@NotNull List<TokenSource> sources, @NotNull CancellationCheck cancelCheck)
			throws CancelledException {
		// With no sources the pipeline does not run at all, and the moves from detect come back
		// unchanged.
		if (sources.isEmpty()) {
			return moves;
		}
		BlockRelation mode = BlockRelation.RELATED_PRIMARY;
		DiffSettings settings = MoveAnalyzer.createSettings(mode);
		result = matcher.matchRelated(Objects.requireNonNull(result), List.copyOf(sources), cancelCheck);
		result = new PairMatcher(mode, settings).filter(result, cancelCheck);
		result = new MoveFilter(mode, settings).filter(result, cancelCheck);
		result = new DiffEngine(mode, settings).diff(result, cancelCheck);
		// A move whose left and right ranges equal an earlier move is replaced by that earlier
		// object, so unchanged moves stay identical to the ones already reported.
		List<MoveMatch> refined = MoveAnalyzer.buildMoves(input, result, cancelCheck).stream()
				.map(move -> moves.stream()
						.filter(existing -> existing.left().equals(move.left()) && existing.right().equals(move.right()))
						.findFirst().orElse(move))
				.toList();
		return refined;
	}

}

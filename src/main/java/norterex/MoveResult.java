package norterex;

import java.util.List;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * The state of a move detection: the pairs matched so far, the blocks still free and the modified blocks.
 */
record MoveResult(@NotNull List<BlockPair> matches, @NotNull List<BlockPair> relatedMatches,
		@NotNull MoveLineSet leftLines, @NotNull MoveLineSet rightLines, @NotNull List<MovePair> pairs) {

	/** Adds {@code matched} to the matches and leaves {@code left} and {@code right} free. */
	@NotNull
	MoveResult withPairs(@NotNull List<BlockPair> matched, @NotNull MoveLineSet left, @NotNull MoveLineSet right) {
		return new MoveResult(Stream.concat(matches.stream(), matched.stream()).toList(), relatedMatches, left, right, pairs);
	}

	@NotNull
	MoveResult withRemaining(@NotNull List<BlockPair> matched, @NotNull MoveLineSet left, @NotNull MoveLineSet right) {
		return withPairs(matched, left, right);
	}

	@NotNull
	MoveResult withFiltered(@NotNull MoveLineSet left, @NotNull MoveLineSet right, @NotNull List<MovePair> kept) {
		return new MoveResult(matches, relatedMatches, left, right, kept);
	}
}

package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Two sub-blocks that are similar, and their score.
 */
final class AlignmentStep {

	@NotNull
	final BlockMatcher first;
	@NotNull
	final BlockMatcher second;
	@NotNull
	final MatchScore score;

	AlignmentStep(@NotNull BlockMatcher first, @NotNull BlockMatcher second, @NotNull MatchScore score) {
		this.first = first;
		this.second = second;
		this.score = score;
	}
}

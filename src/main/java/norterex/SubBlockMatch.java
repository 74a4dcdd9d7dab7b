package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A moved sub-block pair found in the blocks {@code first} and {@code second}.
 */
final class SubBlockMatch {

	@NotNull
	final BlockPair pair;
	@NotNull
	final BlockMatcher first;
	@NotNull
	final BlockMatcher second;
	final double score;
	private final int weight;

	SubBlockMatch(@NotNull BlockPair pair, @NotNull BlockMatcher first, @NotNull BlockMatcher second, int weight) {
		this.pair = pair;
		this.first = first;
		this.second = second;
		// Read once here; as a double it keeps the value the pair had at construction.
		this.score = pair.score();
		this.weight = weight;
	}

	int weight() {
		return weight;
	}
}

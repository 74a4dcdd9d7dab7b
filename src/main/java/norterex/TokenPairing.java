package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The token grid of two blocks: row {@code x} is the first block's token {@code x}, column {@code y} the
 * second's token {@code y}.
 */
final class TokenPairing {

	@NotNull
	private final BlockMatcher first;
	@NotNull
	private final BlockMatcher second;

	TokenPairing(@NotNull BlockMatcher first, @NotNull BlockMatcher second) {
		this.first = first;
		this.second = second;
	}

	int rowCount() {
		return first.getTokenCount();
	}

	int colCount() {
		return second.getTokenCount();
	}

	boolean matches(int x, int y) {
		return first.getTokens()[first.start + x] == second.getTokens()[second.start + y];
	}

	int weight(int x) {
		return first.getTokenWeights()[first.start + x];
	}
}

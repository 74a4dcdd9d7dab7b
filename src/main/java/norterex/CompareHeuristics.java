package norterex;

import org.jetbrains.annotations.NotNull;

final class CompareHeuristics {

	/** Above this many lines on both sides together, inner-line changes are not computed. */
	private static final int MAX_TOKENIZED_LINES = 100_000;

	private CompareHeuristics() {
	}

	static boolean prefersSimpleMeasure(@NotNull TextLines left, @NotNull TextLines right) {
		return left.getLineCount() + right.getLineCount() > MAX_TOKENIZED_LINES;
	}
}

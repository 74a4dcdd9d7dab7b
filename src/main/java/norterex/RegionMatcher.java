package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the heaviest run of equal tokens that two blocks share.
 */
final class RegionMatcher {

	@Nullable
	Region find(@NotNull TokenPairing pairing, @NotNull SearchPolicy policy) throws SearchAbort {
		// runs[y]: the weight of the run ending at the current row and column y - 1
		int[] runs = new int[pairing.colCount() + 1];
		int[] previousRuns = new int[runs.length];
		int weight = 0;
		int endX = 0;
		int endY = 0;
		for (int x = 0; x < pairing.rowCount(); x++) {
			policy.poll();
			final int[] swap = previousRuns;
			previousRuns = runs;
			runs = swap;
			for (int y = 0; y < pairing.colCount(); y++) {
				runs[y + 1] = pairing.matches(x, y) ? previousRuns[y] + pairing.weight(x) : 0;
				if (runs[y + 1] > weight) {
					weight = runs[y + 1];
					endX = x + 1;
					endY = y + 1;
				}
			}
		}
		if (weight == 0) {
			return null;
		}
		int length = 1;
		while (length < Math.min(endX, endY) && pairing.matches(endX - length - 1, endY - length - 1)) {
			length++;
		}
		return new Region(new Span(endX - length, endX), new Span(endY - length, endY), weight);
	}
}

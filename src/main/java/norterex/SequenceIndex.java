/*
 * Groups sequence B's positions by symbol in three passes: it counts each symbol, sizes one array
 * per symbol, then fills the arrays in index order, so each array ascends.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The positions of each symbol in sequence B, ascending.
 */
final class SequenceIndex {

	private final int[][] positions;

	SequenceIndex(@NotNull SequencePair sequences) {
		final int[] counts = new int[sequences.getAlphabetSize()];
		for (int i = 0; i < sequences.getLengthB(); i++) {
			counts[sequences.getB(i)]++;
		}
		positions = new int[counts.length][];
		for (int symbol = 0; symbol < counts.length; symbol++) {
			positions[symbol] = new int[counts[symbol]];
			// The counts are reused as fill cursors, so each one restarts at zero.
			counts[symbol] = 0;
		}
		for (int i = 0; i < sequences.getLengthB(); i++) {
			final int symbol = sequences.getB(i);
			positions[symbol][counts[symbol]++] = i;
		}
	}

	@NotNull
	int[] positionsOf(int symbol) {
		return positions[symbol];
	}
}

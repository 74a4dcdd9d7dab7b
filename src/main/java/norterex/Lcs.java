/*
 * Finds a longest common subsequence with the Hunt-Szymanski threshold method and returns the gaps
 * around it as DiffRanges. Equal heads and tails may be trimmed first. Each match is linked to the
 * chain it extends, and the longest chain is then walked backwards to emit the ranges in order.
 */
package norterex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The longest common subsequence of two symbol sequences (Hunt-Szymanski).
 */
final class Lcs {

	private Lcs() {
	}

	/** The runs of both sequences outside a longest common subsequence, in order. */
	@NotNull
	static List<DiffRange> computeDiffs(@NotNull SequencePair sequences, @NotNull SequenceIndex index,
			@NotNull LcsOptions options, @NotNull OverlapMonitor monitor) throws CancelledException {
		final int lengthA = sequences.getLengthA();
		final int lengthB = sequences.getLengthB();
		int head = 0;
		int endA = lengthA;
		int endB = lengthB;
		if (options.trimEnds()) {
			while (head < endA && head < endB && sequences.isEqual(head, head)) {
				head++;
			}
			while (endA > head && endB > head && sequences.isEqual(endA - 1, endB - 1)) {
				endA--;
				endB--;
			}
		}
		final int trimmed = head + lengthA - endA;
		// thresholds[k]: the smallest B index at which a common subsequence of length k + 1 ends
		final int[] thresholds = new int[Math.max(0, Math.min(endA, endB) - head)];
		final Match[] ends = new Match[thresholds.length];
		int length = 0;
		for (int i = head; i < endA; i++) {
			monitor.check(trimmed + length + endA - i);
			final int[] positions = index.positionsOf(sequences.getA(i));
			// If the positions are in ascending order, walking them backwards keeps one A item
			// from extending a chain with its own match in the same pass.
			for (int p = positions.length - 1; p >= 0; p--) {
				final int j = positions[p];
				if (j < head || j >= endB) {
					continue;
				}
				final int k = Arrays.binarySearch(thresholds, 0, length, j);
				// An exact hit leaves the thresholds unchanged; otherwise the insertion point is
				// the slot that this match lowers or appends.
				if (k < 0) {
					final int slot = -k - 1;
					thresholds[slot] = j;
					ends[slot] = new Match(i, j, slot > 0 ? ends[slot - 1] : null);
					length = Math.max(length, slot + 1);
				}
			}
		}

		final List<DiffRange> diffs = new ArrayList<>();
		int nextA = endA;
		int nextB = endB;
		// A null match stands for a match at head - 1, so the gap before the first match is
		// emitted too.
		for (Match match = length > 0 ? ends[length - 1] : null; ; match = match.previous) {
			final int a = match != null ? match.a : head - 1;
			final int b = match != null ? match.b : head - 1;
			// For example, match (2,3) with next (5,4) gives A 3..4 and B 4..3, an empty B side.
			if (a + 1 < nextA || b + 1 < nextB) {
				diffs.addFirst(new DiffRange(a + 1, nextA - 1, b + 1, nextB - 1));
			}
			if (match == null) {
				return diffs;
			}
			nextA = a;
			nextB = b;
		}
	}

	private record Match(int a, int b, @Nullable Match previous) {
	}
}

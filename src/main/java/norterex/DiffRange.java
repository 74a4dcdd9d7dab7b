package norterex;

/**
 * A run of symbols outside the longest common subsequence: A from {@code start} to {@code end} and B from
 * {@code startB} to {@code endB}, inclusive; an empty run ends one before it starts.
 */
final class DiffRange {

	private final int start;
	private final int end;
	private final int startB;
	private final int endB;

	DiffRange(int start, int end, int startB, int endB) {
		this.start = start;
		this.end = end;
		this.startB = startB;
		this.endB = endB;
	}

	int getStart() {
		return start;
	}

	int getEnd() {
		return end;
	}

	int getStartB() {
		return startB;
	}

	int getEndB() {
		return endB;
	}
}

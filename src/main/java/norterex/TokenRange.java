package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The columns {@code start} to {@code end} (exclusive) of a line that a change covers; empty where the other
 * side inserts.
 */
final class TokenRange {

	private final TokenGroup group;
	private final int start;
	private final int end;

	/** The token count and the whitespace-only flag are for the editor's painting, which this fragment lacks. */
	TokenRange(@NotNull TokenGroup group, int start, int end, int tokenCount, boolean whitespace) {
		this.group = group;
		this.start = start;
		this.end = end;
		group.add(this);
	}

	int getStart() {
		return start;
	}

	int getEnd() {
		return end;
	}

	@NotNull
	TokenGroup getGroup() {
		return group;
	}
}

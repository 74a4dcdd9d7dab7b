package norterex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The ranges of one change on one side, linked to the group of the same change on the other side.
 */
final class TokenGroup {

	private final List<TokenRange> ranges = new ArrayList<>();
	private TokenGroup linked;

	@NotNull
	TokenRange createRange(int start, int end, int tokenCount, boolean whitespace) {
		return new TokenRange(this, start, end, tokenCount, whitespace);
	}

	void add(@NotNull TokenRange range) {
		ranges.add(range);
	}

	void link(@NotNull TokenGroup other) {
		linked = other;
		other.linked = this;
	}

	TokenGroup getLinked() {
		return linked;
	}

	TokenRange getFirstRange() {
		return ranges.getFirst();
	}

	/** The lines {@code from} to {@code to} (exclusive) of per-line token ranges. */
	@NotNull
	static List<TokenRange>[] slice(@NotNull List<TokenRange>[] lines, int from, int to) {
		return Arrays.copyOfRange(lines, from, to);
	}
}

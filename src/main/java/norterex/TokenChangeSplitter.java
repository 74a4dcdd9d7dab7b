package norterex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Turns the token changes of a block into the blocks and inner-line changes of its pieces.
 */
final class TokenChangeSplitter {

	private TokenChangeSplitter() {
	}

	/**
	 * Cuts the block at the lines that hold no changed token on either side; whole lines only added or removed
	 * become pure blocks, every other piece is added with its changes. Adds nothing if no token changed.
	 */
	static void split(@NotNull LineRange range, @NotNull SimilarityScore score, @NotNull TokenizedText left,
			@NotNull TokenizedText right, @NotNull List<LineRange> blocks, @NotNull List<InnerLineChange> changes) {
		if (SimilarityScore.isEmpty(score)) {
			return;
		}
		final List<TokenRange>[] leftTokens = score.getLeftTokens();
		final List<TokenRange>[] rightTokens = score.getRightTokens();
		// Each change, by its left group, with the first and last line of its ranges: {left first, left last, right
		// first, right last}.
		final Map<TokenGroup, int[]> spans = new LinkedHashMap<>();
		addSpans(leftTokens, 0, spans);
		addSpans(rightTokens, 2, spans);
		final List<int[]> pieces = new ArrayList<>();
		for (Map.Entry<TokenGroup, int[]> entry : spans.entrySet()) {
			final int[] span = entry.getValue();
			makePure(entry.getKey(), span, 0, leftTokens, left.text, rightTokens, right.text);
			makePure(entry.getKey().getLinked(), span, 2, rightTokens, right.text, leftTokens, left.text);
			final int[] last = pieces.isEmpty() ? null : pieces.getLast();
			// Unchanged lines leave only in equal numbers on both sides (also before the first piece and after the
			// last), so the lines between blocks stay aligned.
			if (last != null && (span[0] <= last[1] || span[0] - last[1] != span[2] - last[3])) {
				last[1] = Math.max(last[1], span[1]);
				last[3] = Math.max(last[3], span[3]);
			}
			else {
				pieces.add(span);
			}
		}
		final int[] first = pieces.getFirst();
		first[0] = first[2] = Math.min(first[0], first[2]);
		final int[] end = pieces.getLast();
		final int after = Math.min(leftTokens.length - 1 - end[1], rightTokens.length - 1 - end[3]);
		end[1] = leftTokens.length - 1 - after;
		end[3] = rightTokens.length - 1 - after;
		for (int[] piece : pieces) {
			final LineRange block = new SimpleLineRange(range.getLeftStart() + piece[0], range.getLeftStart() + piece[1],
					range.getRightStart() + piece[2], range.getRightStart() + piece[3]);
			blocks.add(block);
			if (piece[0] <= piece[1] && piece[2] <= piece[3]) {
				changes.add(new InnerLineChange(block.getLeftStart(), block.getRightStart(), new SimilarityScore(
						TokenGroup.slice(leftTokens, piece[0], piece[1] + 1), TokenGroup.slice(rightTokens, piece[2], piece[3] + 1))));
			}
		}
	}

	private static void addSpans(@NotNull List<TokenRange>[] tokens, int at, @NotNull Map<TokenGroup, int[]> spans) {
		for (int line = 0; line < tokens.length; line++) {
			for (TokenRange token : tokens[line]) {
				final TokenGroup group = at == 0 ? token.getGroup() : token.getGroup().getLinked();
				final int[] span = spans.computeIfAbsent(group, key -> new int[] {-1, -1, -1, -1});
				span[at] = span[at] < 0 ? line : span[at];
				span[at + 1] = line;
			}
		}
	}

	/**
	 * If the change's {@code group} is an empty range and the linked group covers whole lines, drops the empty range
	 * and leaves the group's span empty: after the line of an insertion at the end of the last line, else before it.
	 */
	private static void makePure(@NotNull TokenGroup group, @NotNull int[] span, int at, @NotNull List<TokenRange>[] tokens,
			@NotNull TextLines text, @NotNull List<TokenRange>[] otherTokens, @NotNull TextLines otherText) {
		final TokenRange empty = group.getFirstRange();
		if (empty.getStart() != empty.getEnd()
				|| !coversWholeLines(group.getLinked(), otherTokens, otherText, span[2 - at], span[3 - at])) {
			return;
		}
		final int line = span[at];
		tokens[line].remove(empty);
		span[at] = line == tokens.length - 1 && empty.getEnd() == text.getLine(line).length() ? line + 1 : line;
		span[at + 1] = span[at] - 1;
	}

	private static boolean coversWholeLines(@NotNull TokenGroup group, @NotNull List<TokenRange>[] tokens,
			@NotNull TextLines text, int first, int last) {
		for (int line = first; line <= last; line++) {
			final String value = text.getLine(line);
			for (TokenRange token : tokens[line]) {
				for (int column = 0; token.getGroup() == group && column < value.length(); column++) {
					if ((column < token.getStart() || column >= token.getEnd()) && !CharUtil.isWhitespace(value.charAt(column))) {
						return false;
					}
				}
			}
		}
		return true;
	}
}

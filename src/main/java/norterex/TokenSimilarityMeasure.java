package norterex;

import com.syntevo.q.core.prop.IntProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the changed tokens of two blocks as the runs outside their longest common token subsequence.
 */
final class TokenSimilarityMeasure implements SimilarityMeasure {

	private static final IntProperty searchDistance = new InnerlineSearchDistanceThresholdPref();
	private static final IntProperty searchMinTokens = new InnerlineSearchMinTokensPref();

	@Nullable
	@Override
	public SimilarityScore measure(@NotNull TokenizedText left, @NotNull TokenizedText right,
			@NotNull CancellationCheck cancellation) throws CancelledException {
		final Map<String, Integer> symbols = new HashMap<>();
		final int[] a = symbolsOf(left, symbols);
		final int[] b = symbolsOf(right, symbols);
		final int tokenCount = a.length + b.length;
		// Past the distance threshold at most that percentage of all tokens may be unmatched.
		final int required = tokenCount < searchMinTokens.getValue() ? 0
				: (int) Math.ceil(tokenCount * (100 - searchDistance.getValue()) / 200.0);
		final IntSequences sequences = new IntSequences(symbols.size(), a, b);
		final List<DiffRange> diffs;
		try {
			diffs = Lcs.computeDiffs(sequences, new SequenceIndex(sequences), new LcsOptions(true),
					new OverlapMonitor(required, cancellation));
		}
		catch (BudgetExceededException ex) {
			return null;
		}
		final List<TokenRange>[] leftLines = emptyLines(left);
		final List<TokenRange>[] rightLines = emptyLines(right);
		for (DiffRange diff : diffs) {
			final TokenGroup leftGroup = new TokenGroup();
			final TokenGroup rightGroup = new TokenGroup();
			leftGroup.link(rightGroup);
			addRanges(leftGroup, left, diff.getStart(), diff.getEnd(), leftLines);
			addRanges(rightGroup, right, diff.getStartB(), diff.getEndB(), rightLines);
		}
		return new SimilarityScore(leftLines, rightLines);
	}

	@NotNull
	private static int[] symbolsOf(@NotNull TokenizedText text, @NotNull Map<String, Integer> symbols) {
		final int[] result = new int[text.tokens.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = symbols.computeIfAbsent(text.tokens.get(i).value(), key -> symbols.size());
		}
		return result;
	}

	@NotNull
	private static List<TokenRange>[] emptyLines(@NotNull TokenizedText text) {
		final List<TokenRange>[] lines = new List[text.text.getLineCount()];
		for (int line = 0; line < lines.length; line++) {
			lines[line] = new ArrayList<>();
		}
		return lines;
	}

	/**
	 * Adds one range per line for the tokens {@code first} to {@code last} (inclusive), or an empty range where
	 * token {@code first} starts if there are none: at the start of the first line before all tokens, at the end
	 * of the last line after them.
	 */
	private static void addRanges(@NotNull TokenGroup group, @NotNull TokenizedText text, int first, int last,
			@NotNull List<TokenRange>[] lines) {
		final List<TokenizedText.Token> tokens = text.tokens;
		if (first > last) {
			final boolean atEnd = first == tokens.size();
			final int line = first == 0 ? 0 : atEnd ? lines.length - 1 : tokens.get(first).line();
			final int column = first == 0 ? 0 : atEnd ? text.text.getLine(line).length() : tokens.get(first).start();
			lines[line].add(group.createRange(column, column, 0, false));
			return;
		}
		int lineFirst = first;
		for (int i = first; i <= last; i++) {
			if (i == last || tokens.get(i + 1).line() != tokens.get(i).line()) {
				lines[tokens.get(i).line()].add(group.createRange(tokens.get(lineFirst).start(), tokens.get(i).end(), 0, false));
				lineFirst = i + 1;
			}
		}
	}
}

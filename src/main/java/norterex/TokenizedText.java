package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A text split into tokens: runs of letters, digits and underscores, runs of whitespace (unless the ignore
 * mode drops them) and single other characters.
 */
final class TokenizedText {

	@NotNull
	final TextLines text;
	@NotNull
	final List<Token> tokens;
	/** The index of the first token of each line, and the token count at the end. */
	final int[] lineStarts;
	@NotNull
	private final IgnoreMode ignoreMode;

	private TokenizedText(@NotNull TextLines text, @NotNull IgnoreMode ignoreMode) {
		this.text = text;
		this.ignoreMode = ignoreMode;
		this.tokens = new ArrayList<>();
		this.lineStarts = new int[text.getLineCount() + 1];
		for (int line = 0; line < text.getLineCount(); line++) {
			lineStarts[line] = tokens.size();
			final String value = text.getLine(line);
			for (int start = 0, end; start < value.length(); start = end) {
				end = tokenEnd(value, start);
				final boolean whitespace = CharUtil.isWhitespace(value.charAt(start));
				if (!whitespace || ignoreMode == IgnoreMode.None) {
					tokens.add(new Token(value.substring(start, end), line, start, end));
				}
			}
		}
		lineStarts[text.getLineCount()] = tokens.size();
	}

	@NotNull
	static TokenizedText create(@NotNull TextLines text, @NotNull IgnoreMode ignoreMode) {
		return new TokenizedText(text, ignoreMode);
	}

	/** The lines {@code from} to {@code to} (exclusive), tokenized alike. */
	@NotNull
	TokenizedText subRange(int from, int to) {
		return new TokenizedText(text.subText(from, to), ignoreMode);
	}

	private static int tokenEnd(@NotNull String line, int start) {
		final char first = line.charAt(start);
		int end = start + 1;
		if (CharUtil.isWhitespace(first)) {
			while (end < line.length() && CharUtil.isWhitespace(line.charAt(end))) {
				end++;
			}
		}
		else if (isWordChar(first)) {
			while (end < line.length() && isWordChar(line.charAt(end))) {
				end++;
			}
		}
		return end;
	}

	private static boolean isWordChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_';
	}

	/** A token at the columns {@code start} to {@code end} (exclusive) of its line. */
	record Token(@NotNull String value, int line, int start, int end) {
	}
}

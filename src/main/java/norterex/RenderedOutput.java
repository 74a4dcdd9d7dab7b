/*
 * Holds one rendering of a conversation: the text shown in a StyledText, the style ranges and line
 * backgrounds from a StyledTextBuilder, and a map from line index to the header shown on that
 * line. Callers put the text into the widget and then call applyTo to color its lines.
 * getTextRange maps selection offsets back to readable text.
 */
package norterex;

import java.util.Map;

import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The rendered conversation: its text, its styles and its header lines by line index.
 */
final class RenderedOutput {

	private static final RenderedOutput EMPTY = new RenderedOutput("", new StyledTextBuilder(), Map.of());

	private final @NotNull String text;
	private final @NotNull StyledTextBuilder styles;
	private final @NotNull Map<Integer, HeaderLine> lines;

	RenderedOutput(@NotNull String text, @NotNull StyledTextBuilder styles, @NotNull Map<Integer, HeaderLine> lines) {
		this.text = text;
		this.styles = styles;
		this.lines = lines;
	}

	public static @NotNull RenderedOutput empty() {
		return EMPTY;
	}

	public @NotNull String getText() {
		return text;
	}

	public @NotNull Map<Integer, HeaderLine> getLines() {
		return lines;
	}

	public @Nullable HeaderLine lineAt(int lineIndex) {
		return lines.get(lineIndex);
	}

	public @NotNull StyleRange[] getStyleRanges(@NotNull Control control) {
		return styles.getStyleRanges(control);
	}

	/** Sets the line backgrounds of the widget, which shows this output's text. */
	public void applyTo(@NotNull StyledText styledText) {
		// Clears every line's background first, so colors from earlier text don't stay on lines
		// this output leaves plain.
		styledText.setLineBackground(0, styledText.getLineCount(), null);
		styles.getLineBackgrounds().forEach((line, key) -> {
			// Skips background entries for lines the widget does not have.
			if (line < styledText.getLineCount()) {
				styledText.setLineBackground(line, 1, ColorRegistry.get(key.key(), styledText.getDisplay()));
			}
		});
	}

	/** The text between the offsets, each header line given as its label and detail. */
	public @NotNull String getTextRange(int start, int end) {
		// Line index of the range's start, counted as the newlines before it; it keys the header
		// map.
		final int firstLine = StringUtils.countChar(text.substring(0, start), '\n');
		// The -1 limit keeps trailing empty parts, so a range ending in a newline keeps it after
		// the join.
		final String[] parts = text.substring(start, end).split("\n", -1);
		for (int i = 0; i < parts.length; i++) {
			final HeaderLine header = lines.get(firstLine + i);
			// A header line holds only a single space in the text, so copying it gives its label
			// and detail instead: label "Run" with detail "ok" gives "Run  ok", and an empty
			// detail gives just "Run".
			if (header != null && parts[i].equals(" ")) {
				parts[i] = header.getDetail().isEmpty() ? header.getLabel() : header.getLabel() + "  " + header.getDetail();
			}
		}
		return String.join("\n", parts);
	}
}

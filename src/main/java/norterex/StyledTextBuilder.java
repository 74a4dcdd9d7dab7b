package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collects text with its styles by theme key; the colours are looked up when the styles are applied to a control.
 */
final class StyledTextBuilder {

	private final StringBuilder text = new StringBuilder();
	private final List<Run> runs = new ArrayList<>();
	private final Map<Integer, ThemeKey> lineBackgrounds = new TreeMap<>();
	private @Nullable ThemeKey background;
	private @Nullable ThemeKey lineBackground;
	private int lineIndex;

	public void append(@NotNull String s) {
		append(s, SWT.NORMAL, null, false, null);
	}

	public void appendBold(@NotNull String s) {
		append(s, SWT.BOLD, null, false, null);
	}

	public void appendColored(@NotNull String s, @NotNull ThemeKey foreground) {
		append(s, SWT.NORMAL, foreground, false, null);
	}

	public void appendLineBreaks(int count) {
		append("\n".repeat(count));
	}

	/** Sets the background of the text appended from now on. */
	public void setBackground(@Nullable ThemeKey background) {
		this.background = background;
	}

	/** Sets the background of the whole lines that text appended from now on is on. */
	public void setLineBackground(@Nullable ThemeKey lineBackground) {
		this.lineBackground = lineBackground;
	}

	/**
	 * Appends text in the given font style (SWT.BOLD, SWT.ITALIC) and foreground, in the monospace font if asked,
	 * as a link to the url if one is given.
	 */
	public void append(@NotNull String s, int fontStyle, @Nullable ThemeKey foreground, boolean monospace, @Nullable String url) {
		if (s.isEmpty()) {
			return;
		}
		final int start = text.length();
		if (lineBackground != null) {
			lineBackgrounds.put(lineIndex, lineBackground);
		}
		for (int i = 0; i < s.length() - 1; i++) {
			if (s.charAt(i) == '\n') {
				lineIndex++;
				if (lineBackground != null) {
					lineBackgrounds.put(lineIndex, lineBackground);
				}
			}
		}
		if (s.charAt(s.length() - 1) == '\n') {
			lineIndex++;
		}
		text.append(s);
		final Run run = new Run(start, text.length(), fontStyle, foreground, background, monospace, url);
		final Run last = runs.isEmpty() ? null : runs.getLast();
		if (last != null && last.end == start && last.hasStyleOf(run)) {
			runs.set(runs.size() - 1, new Run(last.start, run.end, fontStyle, foreground, background, monospace, url));
		}
		else {
			runs.add(run);
		}
	}

	public int length() {
		return text.length();
	}

	public @NotNull String getText() {
		return text.toString();
	}

	/** The background keys of lines by line index. */
	public @NotNull Map<Integer, ThemeKey> getLineBackgrounds() {
		return Collections.unmodifiableMap(lineBackgrounds);
	}

	/** The style ranges of the styled runs, in order and not overlapping, with their colours for the control. */
	public @NotNull StyleRange[] getStyleRanges(@NotNull Control control) {
		final Display display = control.getDisplay();
		final List<StyleRange> ranges = new ArrayList<>();
		for (Run run : runs) {
			if (run.isPlain()) {
				continue;
			}
			final StyleRange range = new StyleRange(run.start, run.end - run.start,
			                                        run.foreground != null ? ColorRegistry.get(run.foreground.key(), display) : null,
			                                        run.background != null ? ColorRegistry.get(run.background.key(), display) : null,
			                                        run.fontStyle);
			if (run.monospace) {
				range.font = FontRegistry.monospace().font();
			}
			if (run.url != null) {
				range.underline = true;
				range.underlineStyle = SWT.UNDERLINE_LINK;
				range.data = run.url;
			}
			ranges.add(range);
		}
		return ranges.toArray(new StyleRange[0]);
	}

	private record Run(int start, int end, int fontStyle, @Nullable ThemeKey foreground, @Nullable ThemeKey background,
	                   boolean monospace, @Nullable String url) {

		boolean hasStyleOf(@NotNull Run other) {
			return fontStyle == other.fontStyle && Objects.equals(foreground, other.foreground)
			       && Objects.equals(background, other.background) && monospace == other.monospace
			       && Objects.equals(url, other.url);
		}

		boolean isPlain() {
			return fontStyle == SWT.NORMAL && foreground == null && background == null && !monospace && url == null;
		}
	}
}

package norterex;

import org.eclipse.swt.SWT;
import org.jetbrains.annotations.NotNull;

/**
 * How markdown shows as styled text: the font style of headings and the mark of bullet list items.
 */
record MarkdownStyle(int headingFontStyle, @NotNull String bullet) {

	static final MarkdownStyle DEFAULT = new MarkdownStyle(SWT.BOLD, "• ");
}

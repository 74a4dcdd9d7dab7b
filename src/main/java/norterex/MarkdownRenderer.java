/*
 * Walks a commonmark parse tree and appends its text to a StyledTextBuilder. While it recurses it
 * tracks three pieces of mutable state: the indent for continuation lines, the accumulated font
 * style, and the URL of the link being rendered. Blocks are joined by the separator plus the
 * indent, and lists widen the indent by the width of their marker. Each instance serves a single
 * render call, while the parser is shared.
 */
package norterex;

import org.commonmark.node.BulletList;
import org.commonmark.node.Code;
import org.commonmark.node.Emphasis;
import org.commonmark.node.FencedCodeBlock;
import org.commonmark.node.HardLineBreak;
import org.commonmark.node.Heading;
import org.commonmark.node.HtmlBlock;
import org.commonmark.node.HtmlInline;
import org.commonmark.node.IndentedCodeBlock;
import org.commonmark.node.Link;
import org.commonmark.node.LinkReferenceDefinition;
import org.commonmark.node.ListBlock;
import org.commonmark.node.Node;
import org.commonmark.node.OrderedList;
import org.commonmark.node.Paragraph;
import org.commonmark.node.SoftLineBreak;
import org.commonmark.node.StrongEmphasis;
import org.commonmark.node.Text;
import org.commonmark.node.ThematicBreak;
import org.commonmark.parser.Parser;
import org.eclipse.swt.SWT;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Renders markdown into styled text: blocks separated by a blank line, inline styles, code on a background, and
 * the links that the policy allows.
 */
final class MarkdownRenderer {

	private static final Parser PARSER = Parser.builder().build();

	private final @NotNull StyledTextBuilder text;
	private final @NotNull ThemeKey codeBackground;
	private final @NotNull MarkdownStyle style;
	private final @NotNull LinkRenderPolicy links;
	private final @NotNull String blockSeparator;
	/**
	 * The prefix after each line break inside a list item, so that later lines align under the
	 * text of the marker.
	 */
	private @NotNull String indent = "";
	/**
	 * The SWT style bits ORed together from enclosing emphasis and headings.
	 */
	private int fontStyle = SWT.NORMAL;
	/**
	 * Non-null while inside a rendered link; each piece appended then carries it.
	 */
	private @Nullable String url;

	private MarkdownRenderer(@NotNull StyledTextBuilder text, @NotNull ThemeKey codeBackground, @NotNull MarkdownStyle style,
	                         @NotNull LinkRenderPolicy links, boolean compact) {
		this.text = text;
		this.codeBackground = codeBackground;
		this.style = style;
		this.links = links;
		this.blockSeparator = compact ? "\n" : "\n\n";
	}

	/** Returns the markdown's plain text. */
	public static @NotNull String render(@NotNull String markdown) {
		final StyledTextBuilder text = new StyledTextBuilder();
		// The policy rejects every URL, so links render as their text only.
		render(MarkdownSource.of(markdown), text, new ThemeKey("markdown.background"), MarkdownStyle.DEFAULT, url -> false, false);
		return text.getText();
	}

	/**
	 * Appends the rendered markdown, with no line break at its end; non-blank markdown gives at least one character.
	 *
	 * @param compact whether blocks are separated by a line break only
	 */
	public static void render(@NotNull MarkdownSource source, @NotNull StyledTextBuilder text, @NotNull ThemeKey codeBackground,
	                          @NotNull MarkdownStyle style, @NotNull LinkRenderPolicy links, boolean compact) {
		final int start = text.length();
		new MarkdownRenderer(text, codeBackground, style, links, compact).blocks(PARSER.parse(source.text()), null);
		// Markdown made only of link reference definitions renders nothing, so the stripped source
		// is shown instead.
		if (text.length() == start && !source.text().isBlank()) {
			text.append(source.text().strip());
		}
	}

	private void blocks(@NotNull Node parent, @Nullable String separator) {
		boolean first = true;
		for (Node block = parent.getFirstChild(); block != null; block = block.getNext()) {
			// Skipping before first changes means a reference definition adds no separator either.
			if (block instanceof LinkReferenceDefinition) {
				continue;
			}
			if (!first) {
				// The indent follows the separator so that the next block lines up inside the
				// current list item.
				append((separator != null ? separator : blockSeparator) + indent);
			}
			first = false;
			block(block);
		}
	}

	private void block(@NotNull Node block) {
		switch (block) {
			case Paragraph paragraph -> inlines(paragraph);
			case Heading heading -> styled(style.headingFontStyle(), heading);
			case FencedCodeBlock code -> code(code.getLiteral());
			case IndentedCodeBlock code -> code(code.getLiteral());
			case HtmlBlock html -> append(html.getLiteral().stripTrailing());
			case ThematicBreak ignored -> append("———");
			case ListBlock list -> listItems(list);
			// Other containers, such as block quotes, recurse with the default separator.
			default -> blocks(block, null);
		}
	}

	private void listItems(@NotNull ListBlock list) {
		// An ordered list starts at its marker's number, so "3." numbers the items 3, 4, 5; any
		// other list starts at 1.
		int number = list instanceof OrderedList ordered && ordered.getMarkerStartNumber() != null ? ordered.getMarkerStartNumber() : 1;
		final String outerIndent = indent;
		for (Node item = list.getFirstChild(); item != null; item = item.getNext()) {
			if (item != list.getFirstChild()) {
				append((list.isTight() ? "\n" : blockSeparator) + outerIndent);
			}
			final String marker = list instanceof BulletList ? style.bullet() : number++ + ". ";
			append(marker);
			// For example, the marker "12. " is four characters, so the item's later lines get
			// four more spaces.
			indent = outerIndent + " ".repeat(marker.length());
			blocks(item, list.isTight() ? "\n" : null);
			indent = outerIndent;
		}
	}

	private void inlines(@NotNull Node parent) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNext()) {
			switch (node) {
				case Text plain -> append(plain.getLiteral());
				case Code code -> {
					text.setBackground(codeBackground);
					// Inline code keeps the current font style and link, but takes the code
					// background, which is reset afterwards.
					text.append(code.getLiteral(), fontStyle, null, true, url);
					text.setBackground(null);
				}
				case Emphasis emphasis -> styled(SWT.ITALIC, emphasis);
				case StrongEmphasis strong -> styled(SWT.BOLD, strong);
				case SoftLineBreak ignored -> append("\n" + indent);
				case HardLineBreak ignored -> append("\n" + indent);
				case HtmlInline html -> append(html.getLiteral());
				// Nested links, and links the policy rejects, fall to default and render their
				// inner text only.
				case Link link when url == null && links.shouldRenderLink(link.getDestination()) -> {
					url = link.getDestination();
					final int start = text.length();
					inlines(link);
					// A link with no text, like [](url), shows its URL instead.
					if (text.length() == start) {
						append(url);
					}
					url = null;
				}
				default -> inlines(node);
			}
		}
	}

	private void styled(int addedStyle, @NotNull Node parent) {
		final int outer = fontStyle;
		// ORing turns bold inside italic into bold italic; the outer style is restored afterwards.
		fontStyle |= addedStyle;
		inlines(parent);
		fontStyle = outer;
	}

	private void code(@NotNull String literal) {
		text.setBackground(codeBackground);
		// Code blocks ignore surrounding emphasis and links. Each inner newline gets the indent so
		// that code in list items stays aligned, and trailing whitespace is dropped.
		text.append(literal.stripTrailing().replace("\n", "\n" + indent), SWT.NORMAL, null, true, null);
		text.setBackground(null);
	}

	private void append(@NotNull String s) {
		text.append(s, fontStyle, null, false, url);
	}
}

/*
 * Exercises the renderer that turns an agent transcript into styled text for a StyledText widget.
 * It covers full and compact session rendering, the map from line index to foldable HeaderLine, a
 * minimal text edit between two strings, style ranges and link filtering, scrolling to the end,
 * and background painting of header rows. Most tests render a transcript built from the shared
 * example conversation. They then check the produced text, the line map, or pixels painted into an
 * offscreen image. A shell and widget are created for each test instance and disposed after each
 * test.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AgentOutputRendererTest {

	/**
	 * A fresh shell exists for each test instance; disposing it in dispose() also disposes the
	 * child StyledText.
	 */
	private final Shell shell = new Shell(Display.getDefault());
	private final StyledText text = new StyledText(shell, SWT.V_SCROLL);

	@AfterEach
	void dispose() {
		shell.dispose();
	}

	private static AgentTranscript exampleModel() {
		// The null, 20 and true arguments are passed through unchanged, and every expected string
		// in this class depends on the transcript they yield.
		return ConversationModelBuilder.buildModelWith(ConversationModelBuilderTest.example(), null, 20, true);
	}

	@Test
	void headerLinesSitWhereTheLineMapSays() {
		// Header rows render as a single space, so the keys 0, 1, 2 and 6 must point at exactly
		// those lines of the text, while labels, details and colours live in the HeaderLine
		// objects.
		final RenderedOutput rendered = AgentOutputRenderer.renderSessionAt(exampleModel(), 0, 0);
		assertEquals(" \n \n \nAll 3 tests pass.\n\nNothing to fix.\n ", rendered.getText());
		assertEquals(Set.of(0, 1, 2, 6), rendered.getLines().keySet());
		// A limit of -1 keeps trailing empty strings, so an index from the line map never falls
		// outside the array.
		final String[] lines = rendered.getText().split("\n", -1);
		rendered.getLines().forEach((index, line) -> {
			assertEquals(" ", lines[index]);
			assertTrue(line.isFoldable());
		});
		assertEquals(new HeaderLine("prompt", "Prompt", "Run the tests", "done", EntryStatus.COMPLETED, false, true, false, true, false,
		                             "agent.output.prompt.background"), rendered.lineAt(0));
		assertEquals("mvn, git status", rendered.lineAt(1).getDetail());
		assertEquals("Result", rendered.lineAt(2).getLabel());
		assertTrue(rendered.lineAt(2).isOutcome() && rendered.lineAt(2).isExpanded());
		assertEquals("agent.output.status.completed", rendered.lineAt(2).getColorKey());
		assertEquals("Completed", rendered.lineAt(6).getLabel());

		// The compact form writes labels into the text itself, for example the tool row becomes
		// "Bash:  mvn, git status". Its header lines are therefore 0, 1, 2 and 5 rather than
		// placeholder lines.
		final RenderedOutput compact = AgentOutputRenderer.renderCompactSession(exampleModel(), 0);
		assertEquals("Run the tests\nBash:  mvn, git status\nAll 3 tests pass.\n\nNothing to fix.\nCompleted  Agent finished successfully.",
		             compact.getText());
		assertEquals(Set.of(0, 1, 2, 5), compact.getLines().keySet());

		// Inserting X into abc gives offset 2, length 0 and replacement X, because only the
		// differing middle between the shared "ab" and "c" is replaced.
		final TextEdit edit = AgentOutputRenderer.diffEdit("abc", "abXc");
		assertEquals(List.of(2, 0, "X"), List.of(edit.getOffset(), edit.getLength(), edit.getReplacement()));
		assertFalse(AgentOutputRenderer.diffEdit("abc", "abc").hasChanges());
	}

	@Test
	void runningRowsShowSpinnerAndElapsedTime() {
		final AgentTranscript running = ConversationModelBuilder.buildModelWith(ConversationModelBuilderTest.conversation(RunOutcome.RUNNING,
				ConversationModelBuilderTest.bash(1, "call_1", "mvn package", 0, SourceStatus.IN_PROGRESS)), null, 20, true);
		// Rendering 65,000 ms after the run's start gives 65 seconds, shown as 1m 5s in the
		// working row label.
		final RenderedOutput rendered = AgentOutputRenderer.renderSessionAt(running, 1, ConversationModelBuilderTest.STARTED_AT + 65_000);
		assertEquals("Running -", rendered.lineAt(0).getBadge());
		assertEquals("Working (1m 5s) -", rendered.lineAt(1).getLabel());
	}

	@Test
	void stylesResolveThemeKeysAndRenderOnlyAllowedLinks() {
		// The full render yields one range: bold, one character long, at offset 10. Offset 10 is
		// the "3" of "All 3 tests pass." after three two-character header lines.
		final StyleRange[] ranges = AgentOutputRenderer.renderSessionAt(exampleModel(), 0, 0).getStyleRanges(text);
		assertEquals(1, ranges.length);
		assertEquals(List.of(10, 1, SWT.BOLD), List.of(ranges[0].start, ranges[0].length, ranges[0].fontStyle));

		final RenderedOutput compact = AgentOutputRenderer.renderCompactSession(exampleModel(), 0);
		text.setText(compact.getText());
		compact.applyTo(text);
		assertEquals(ColorRegistry.get("agent.output.header.background", text.getDisplay()), text.getLineBackground(1));
		assertNull(text.getLineBackground(2));

		final StyledTextBuilder builder = new StyledTextBuilder();
		// With LinkRenderFilter, the commit: link keeps its underline and data, while the
		// javascript: link is reduced to its plain label. This leaves the text "a b" with exactly
		// one link range.
		MarkdownRenderer.render(MarkdownSource.of("[a](commit:abc1234) [b](javascript:x)"), builder, new ThemeKey("markdown.background"),
		                        MarkdownStyle.DEFAULT, LinkRenderFilter.INSTANCE, false);
		assertEquals("a b", builder.getText());
		final StyleRange[] links = builder.getStyleRanges(text);
		assertEquals(1, links.length);
		assertEquals(List.of(0, 1, SWT.UNDERLINE_LINK, "commit:abc1234"), List.of(links[0].start, links[0].length, links[0].underlineStyle, links[0].data));
	}

	@Test
	void scrollsToTheLastLineAndPaintsTheHeaders() {
		// Two hundred lines cannot fit in a 200 pixel high widget, so the last line starts out
		// hidden.
		text.setSize(300, 200);
		text.setText("line\n".repeat(200));
		assertFalse(AgentOutputRenderer.isLastLineVisible(text));
		AgentOutputRenderer.scrollToBottom(text);
		assertTrue(AgentOutputRenderer.isLastLineVisible(text));

		final RenderedOutput rendered = AgentOutputRenderer.renderSessionAt(exampleModel(), 0, 0);
		text.setText(rendered.getText());
		text.setTopPixel(0);
		final Image image = new Image(text.getDisplay(), 300, 200);
		final GC gc = new GC(image);
		try {
			final Event event = new Event();
			event.gc = gc;
			AgentOutputRenderer.paintVisibleLines(rendered, text, null, null, event);
			final ImageData data = image.getImageData();
			// The sample point is the vertical middle of the first line, one pixel in from the
			// left, where the prompt header background is expected.
			final int y = text.getLinePixel(0) + text.getLineHeight() / 2;
			assertEquals(ColorRegistry.get("agent.output.prompt.background", text.getDisplay()).getRGB(),
			             data.palette.getRGB(data.getPixel(1, y)));
		}
		finally {
			gc.dispose();
			image.dispose();
		}
	}
}

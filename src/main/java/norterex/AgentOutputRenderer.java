/*
 * Builds a transcript's display text together with a map from zero-based line index to the
 * HeaderLine drawn on that line, then paints row bands, gutters, markers, badges and rules over a
 * StyledText during paint events. renderSessionAt and renderCompactSession produce a
 * RenderedOutput whose map keys must match the widget's line numbers, because paintVisibleLines
 * and paintOutput look headers up only by the line indexes that intersect the clip. diffEdit gives
 * the smallest replacement needed to update the widget text. isLastLineVisible and scrollToBottom
 * support keeping the newest text in view. Painting code saves and restores the GC colors, font,
 * line width and clipping it changes.
 */
package norterex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Turns conversation rows into lines, tracked offsets and paint calls. */
final class AgentOutputRenderer {
  /** Builds headers and detail text for one transcript row. */
  @NotNull
  static HeaderLine buildLine(@NotNull ConversationRow row, int spinnerTick, long now, boolean hasChildren) {
    // A preview width of exactly 160 makes detailText use the row's stored detail for
    // conversational kinds instead of summarizing the first text line.
    return createLine(row, spinnerTick, now, hasChildren, 160);
  }

  /** Renders every row and collects line metadata. */
  @NotNull
  static RenderedOutput renderSession(@NotNull AgentTranscript transcript, int spinnerTick) {
    return renderSessionAt(transcript, spinnerTick, System.currentTimeMillis());
  }

  /** Renders every row at the given time. */
  @NotNull
  static RenderedOutput renderSessionAt(@NotNull AgentTranscript transcript, int spinnerTick, long now) {
    StyledTextBuilder text = new StyledTextBuilder();
    Map<Integer, HeaderLine> lines = new LinkedHashMap<>();
    int offset = 0;
    boolean started = false;
    for (ConversationRow row : transcript.getRows()) {
      // The break goes before every row except the first, so the buffer never ends with a newline.
      if (started) text.appendLineBreaks(1);
      // The key is the line the header sits on, which equals the running line count so far.
      lines.put(offset, buildLine(row, spinnerTick, now, true));
      // The header line holds only a space, giving the line a height and offset; its visible
      // content is painted over it later.
      text.append(" ");
      offset++;
      if (row.isExpanded() && !row.getText().isBlank()) {
        text.appendLineBreaks(1);
        // Counting starts here so that only body lines are added; the header line was already
        // counted above.
        int body = text.length();
        appendStyledEntry(text, row);
        offset += countLines(text.getText().substring(body));
      }
      started = true;
    }
    // An empty transcript yields RenderedOutput.empty() rather than output built from an empty
    // builder.
    return started ? new RenderedOutput(text.getText(), text, lines) : RenderedOutput.empty();
  }

  /** Renders the collapsed view. */
  @NotNull
  static RenderedOutput renderCompactSession(@NotNull AgentTranscript transcript, long now) {
    StyledTextBuilder text = new StyledTextBuilder();
    Map<Integer, HeaderLine> lines = new LinkedHashMap<>();
    int offset = 0;
    for (ConversationRow row : transcript.getRows()) {
      // Direct rows show their own text inline; every other kind is shown as a single header line.
      boolean direct = row.getKind() == ItemKind.PROMPT
                           || row.getKind() == ItemKind.ASSISTANT_OUTPUT
                           || ConversationModelBuilder.isOutcomeItem(row);
      // Blank direct rows emit nothing at all, not even a separator or a map entry.
      if (direct && row.getText().isBlank()) continue;
      // An empty map means nothing has been emitted yet; checking it instead of the loop position
      // keeps skipped rows from adding a leading break.
      if (!lines.isEmpty()) {
        int before = text.length();
        text.appendLineBreaks(1);
        // The number of characters the break appended is added as lines.
        offset += text.length() - before;
      }
      int start = text.length();
      // Direct rows get an empty label and detail because their content is the body text itself.
      HeaderLine line = direct
        ? new HeaderLine(row.getId(), "", "", "", row.getStatus(), ConversationModelBuilder.isOutcomeItem(row),
          row.getKind() == ItemKind.PROMPT, true, false, true, statusKey(row))
        : new HeaderLine(row.getId(), escapeControls(titleWithElapsed(row, now)),
          plainSummary(row), "", row.getStatus(), false, false, false, false,
          false, statusKey(row));
      if (direct) {
        appendEntryText(text, row);
      }
      else {
        text.setLineBackground(new ThemeKey("agent.output.header.background"));
        text.setBackground(new ThemeKey("agent.output.header.background"));
        // Working rows get only a space here; paintOutput draws their label in monospace over it.
        text.appendBold(ConversationModelBuilder.isWorking(row) ? " " : line.getLabel());
        if (!line.getDetail().isBlank()) text.append("  " + line.getDetail());
        // Both backgrounds are cleared so header styling does not bleed into the next row.
        text.setBackground(null);
        text.setLineBackground(null);
      }
      lines.put(offset, line);
      // Only newlines inside this row are counted; the separator before the next row is added
      // separately.
      offset += StringUtils.countChar(text.getText().substring(start), '\n');
    }
    return new RenderedOutput(text.getText(), text, lines);
  }

  /** Builds the smallest replacement between two strings. */
  @NotNull
  static TextEdit diffEdit(@NotNull String previous, @NotNull String next) {
    // Example: "abcXdef" to "abcYZdef" gives prefix 3, suffix 3, and an edit replacing 1 character
    // at offset 3 with "YZ".
    int start = StringUtils.commonPrefixLength(previous, next);
    // Capping the suffix keeps it from overlapping the prefix: for "aa" to "aaa" the prefix is 2
    // and the suffix is held to 0, giving an insertion of "a" at 2 instead of a negative length.
    int ending = Math.min(previous.length(), next.length()) - start;
    int suffix = Math.min(ending, StringUtils.commonSuffixLength(previous, next));
    return new TextEdit(start, previous.length() - start - suffix,
                        next.substring(start, next.length() - suffix));
  }

  /** Tells whether the last text line is at least partly visible. */
  static boolean isLastLineVisible(@NotNull StyledText text) {
    Rectangle area = text.getClientArea();
    int top = area.y + text.getTopMargin();
    int bottom = area.y + area.height - text.getBottomMargin();
    // An empty text area, or a bottom pixel row that does not belong to the last line, rules out
    // visibility straight away.
    if (bottom <= top || text.getLineIndex(bottom - 1) != text.getLineCount() - 1) return false;
    // The offset equal to the character count is the end of the text, which lies on the last line.
    int lastOffset = text.getCharCount();
    int lastY = text.getLocationAtOffset(lastOffset).y;
    int lastBottom = lastY + text.getLineHeight(lastOffset);
    // The last line counts as visible if its vertical span overlaps the area between the margins
    // at all.
    return lastY < bottom && lastBottom > top;
  }

  /** Moves the viewport to the newest text. */
  static void scrollToBottom(@NotNull StyledText text) {
    // Adding the current top pixel to the position just past the last line gives the full content
    // height; subtracting the client height gives the top pixel that puts the end of the text at
    // the bottom.
    int bottom = text.getTopPixel() + text.getLinePixel(text.getLineCount())
                   + text.getBottomMargin() - text.getClientArea().height;
    // Content shorter than the viewport would give a negative value, so it is clamped to the top.
    text.setTopPixel(Math.max(0, bottom));
  }

  /** Paints the lines that intersect the viewport. */
  static void paintVisibleLines(@NotNull RenderedOutput rendered, @NotNull StyledText text,
                                @Nullable Font bold, @Nullable String selectedId, @NotNull Event event) {
    if (rendered.getLines().isEmpty()) return;
    Rectangle area = text.getClientArea();
    Rectangle clip = area.intersection(event.gc.getClipping());
    // Lines from the clip's top to its bottom are painted; lines without a map entry are body text
    // and are skipped.
    int first = text.getLineIndex(clip.y);
    int last = text.getLineIndex(clip.y + clip.height);
    for (int line = first; line <= last; line++) {
      HeaderLine info = rendered.getLines().get(line);
      if (info == null) continue;
      paintLine(info, line, text, bold, selectedId, event, area);
    }
  }

  /** Paints row bands and rules behind the text. */
  static void paintOutput(@NotNull RenderedOutput rendered, @NotNull StyledText text, @NotNull Event event) {
    if (rendered.getLines().isEmpty()) return;
    Rectangle area = text.getClientArea();
    Rectangle clip = area.intersection(event.gc.getClipping());
    if (clip.isEmpty()) return;
    int first = text.getLineIndex(clip.y);
    int last = text.getLineIndex(clip.y + clip.height);
    // Gutter bands are drawn at the left edge of every mapped line in the clip, not just on header
    // lines.
    int gutter = gutterWidth(DisplayScale.scaleOf(text));
    // The GC is also used for the widget's own painting, so its state is saved here and restored
    // in the finally block.
    Color oldBackground = event.gc.getBackground();
    Color oldForeground = event.gc.getForeground();
    Font oldFont = event.gc.getFont();
    int oldLineWidth = event.gc.getLineWidth();
    try {
      for (int line = first; line <= last; line++) {
        HeaderLine info = rendered.lineAt(line);
        if (info == null) continue;
        int y = text.getLinePixel(line);
        // The height is the gap to the next line's pixel, so wrapped or taller lines are filled
        // completely.
        int height = text.getLinePixel(line + 1) - y;
        event.gc.setBackground(lineBackground(text.getDisplay(), info));
        event.gc.fillRectangle(area.x, y, gutter, height);
        // Working rows hold only a placeholder space, so their label is drawn here at the text
        // position of that line.
        if (ConversationModelBuilder.isWorkingId(info.getId())) {
          Point position = text.getLocationAtOffset(text.getOffsetAtLine(line));
          event.gc.setFont(FontRegistry.monospace().font());
          event.gc.setForeground(text.getForeground());
          drawText(event.gc, info.getLabel(), position.x, y, height);
        }
        boolean prompt = info.isPrompt();
        boolean result = info.isOutcome();
        if (prompt || result) {
          Rectangle clipping = event.gc.getClipping();
          try {
            // Outcome rows get a top rule only on a line that is a map key; prompt rows never get
            // one.
            if (!prompt && rendered.getLines().containsKey(line)) {
              LineDrawer.drawTopRule(
                area.x, y, area.width, event.gc.getBackground(), event.gc);
            }
            // Prompt rows get a bottom rule on their last line, which is either the text's final
            // line or a line followed by another row's key.
            if (!result && (line + 1 == text.getLineCount() || rendered.getLines().containsKey(line + 1))) {
              LineDrawer.drawBottomRule(
                area.x, y + height - 1, area.width, event.gc.getBackground(), event.gc);
            }
          }
          finally {
            // Clipping is restored even if drawing a rule fails, so later painting is not cut off.
            event.gc.setClipping(clipping);
          }
        }
      }
    }
    finally {
      event.gc.setBackground(oldBackground);
      event.gc.setForeground(oldForeground);
      event.gc.setFont(oldFont);
      event.gc.setLineWidth(oldLineWidth);
    }
  }

  private static void appendEntryText(@NotNull StyledTextBuilder text, @NotNull ConversationRow row) {
    // Trailing whitespace is dropped so the entry does not end in blank lines.
    String content = row.getText().stripTrailing();
    if (row.getKind() == ItemKind.PROMPT) text.append(content);
    else MarkdownRenderer.render(MarkdownSource.of(content), text, new ThemeKey("markdown.background"),
                                 MarkdownStyle.DEFAULT, LinkRenderFilter.INSTANCE, false);
  }

  @NotNull
  private static HeaderLine createLine(@NotNull ConversationRow row, int spinnerTick, long now, boolean hasChildren, int previewWidth) {
    // Working and hidden rows become full-width summary lines; only other rows get a badge, a
    // marker and a detail.
    if (ConversationModelBuilder.isWorking(row)) {
      return summaryLine(row, escapeControls(statusText(row, spinnerTick, now)));
    }
    if (ConversationModelBuilder.isHidden(row)) {
      return summaryLine(row, escapeControls(row.getTitle()));
    }
    boolean outcome = ConversationModelBuilder.isOutcomeItem(row);
    // A completed outcome row is titled "Result" in place of its own title.
    boolean success = outcome && row.getStatus() == EntryStatus.COMPLETED;
    return new HeaderLine(row.getId(), escapeControls(headerTitle(row, now, success)),
                           escapeControls(detailText(row, previewWidth)), statusLabel(row.getStatus(), spinnerTick),
                           row.getStatus(), outcome, row.getKind() == ItemKind.PROMPT, row.isExpanded(),
                           hasChildren, false, statusKey(row));
  }

  private static void appendStyledEntry(@NotNull StyledTextBuilder text, @NotNull ConversationRow row) {
    String content = row.getText().stripTrailing();
    // Markdown kinds go through the markdown renderer, error streams get the error color, and
    // everything else is appended line by line.
    if (row.getKind().isMarkdown())
      MarkdownRenderer.render(MarkdownSource.of(content), text, new ThemeKey("markdown.background"), MarkdownStyle.DEFAULT, LinkRenderFilter.INSTANCE, false);
    else if (row.getKind() == ItemKind.STDERR || row.getKind() == ItemKind.TERMINAL)
      text.appendColored(content, new ThemeKey("agent.output.errorForeground"));
    else appendLines(text, content);
  }

  private static void appendLines(@NotNull StyledTextBuilder text, @NotNull String source) {
    // The -1 limit keeps trailing empty strings, so the line count matches the source text.
    String[] lines = source.split("\n", -1);
    for (int index = 0; index < lines.length; index++) {
      if (index > 0) text.append("\n");
      String line = lines[index];
      // A line equal to the hidden-output marker is shown as "..." instead.
      text.append(line.equals("Older output hidden") ? "..." : line);
    }
  }

  @NotNull
  private static HeaderLine summaryLine(@NotNull ConversationRow row, @NotNull String label) {
    return new HeaderLine(row.getId(), label, "", "", row.getStatus(),
                           false, false, false, false, true, statusKey(row));
  }

  @NotNull
  private static String headerTitle(@NotNull ConversationRow row, long now, boolean success) {
    return withElapsed(success ? "Result" : row.getTitle(), row.getStartTime(), now);
  }

  @NotNull
  private static String withElapsed(@NotNull String label, long started, long now) {
    // A start time of zero or less counts as unknown and adds no elapsed time; a negative elapsed
    // value is shown as 0s.
    if (started <= 0) return label;
    return label + " (" + formatDuration(Math.max(0, now - started)) + ")";
  }

  @NotNull
  private static String titleWithElapsed(@NotNull ConversationRow row, long now) {
    return withElapsed(row.getTitle(), row.getStartTime(), now);
  }

  @NotNull
  private static String statusText(@NotNull ConversationRow row, int spinnerTick, long now) {
    return titleWithElapsed(row, now) + " " + spinnerFrame(spinnerTick);
  }

  @NotNull
  private static String statusLabel(@NotNull EntryStatus status, int spinnerTick) {
    return switch (status) {
      case IN_PROGRESS -> "Running " + spinnerFrame(spinnerTick);
      case COMPLETED -> "done";
      case FAILED -> "failed";
    };
  }

  @NotNull
  private static String spinnerFrame(int spinnerTick) {
    // floorMod keeps negative ticks in range 0 to 3, so tick -1 maps to 3 and shows "|".
    return switch (Math.floorMod(spinnerTick, 4)) {
      case 0 -> "/";
      case 1 -> "-";
      case 2 -> "\\";
      default -> "|";
    };
  }

  @NotNull
  private static String plainSummary(@NotNull ConversationRow row) {
    // Spaces are collapsed both before and after escaping, and the unbounded width means no length
    // limit is applied by the width passed in.
    return TextUtils.collapseSpaces(escapeControls(TextUtils.collapseSpaces(detailText(row, Integer.MAX_VALUE))));
  }

  @NotNull
  private static String detailText(@NotNull ConversationRow row, int previewWidth) {
    List<String> lines = splitLines(row.getText());
    String detail = switch (row.getKind()) {
      // For these kinds a width other than 160 summarizes the first text line instead of using the
      // stored detail.
      case PROMPT, ASSISTANT_OUTPUT, REASONING, PLAN_UPDATE, WEB_SEARCH, MCP_TOOL ->
        previewWidth == 160 ? row.getDetail()
          : ConversationModelBuilder.summarizeFirstLine(row.getText(), previewWidth);
      case LAUNCHER -> ConversationModelBuilder.summarizeLine(
        lastLineExcluding(lines, "Repository: ", "$ "), previewWidth);
      case LAUNCH_PARAMETERS, STDERR, TERMINAL, OTHER ->
        ConversationModelBuilder.summarizeLine(firstOrEmpty(lines), previewWidth);
      case TOOL_USE, BASH -> ConversationModelBuilder.summarizeLine(!row.getDetail().isBlank()
                                                                      ? row.getDetail() : lastLineExcluding(lines, "$ ", "Exit code: "), previewWidth);
      case FILE_CHANGE -> ConversationModelBuilder.summarizeLine(joinNames(lines), previewWidth);
    };
    // A detail that repeats the title adds nothing; for example, a title "Run tests" with a detail
    // "tests" ends with it, so no detail is shown.
    if (detail.isBlank() || detail.equals(row.getTitle())
          || row.getTitle().endsWith(detail)) return "";
    return detail;
  }

  @NotNull
  private static String joinNames(@NotNull List<String> lines) {
    StringJoiner names = new StringJoiner(", ");
    for (String line : lines) names.add(baseName(line));
    return names.toString();
  }

  @NotNull
  private static String baseName(@NotNull String line) {
    // Text after the first space is taken as the path, so "M src/a/B.java" gives "B.java"; a line
    // without spaces is used whole.
    String name = line.indexOf(' ') >= 0 ? line.substring(line.indexOf(' ') + 1) : line;
    name = name.trim();
    // Both slash kinds are treated as separators, so paths using either style reduce to the last
    // segment.
    int separator = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
    return separator >= 0 ? name.substring(separator + 1) : name;
  }

  @NotNull
  private static String formatDuration(long millis) {
    // Each unit drops the finer remainder: 3,725,000 ms is 3725 s, 62 minutes, and prints as "1h
    // 2m" with the 5 seconds left out.
    long seconds = millis / 1000;
    if (seconds < 60) return seconds + "s";
    long minutes = seconds / 60;
    long restSeconds = seconds % 60;
    if (minutes < 60) return restSeconds == 0 ? minutes + "m" : minutes + "m " + restSeconds + "s";
    long hours = minutes / 60;
    long restMinutes = minutes % 60;
    if (hours < 24) return restMinutes == 0 ? hours + "h" : hours + "h " + restMinutes + "m";
    long days = hours / 24;
    long restHours = hours % 24;
    return restHours == 0 ? days + "d" : days + "d " + restHours + "h";
  }

  private static void paintLine(@NotNull HeaderLine info, int line, @NotNull StyledText text,
                                @Nullable Font bold, @Nullable String selectedId, @NotNull Event event,
                                @NotNull Rectangle area) {
    int offset = text.getOffsetAtLine(line);
    Point location = text.getLocationAtOffset(offset);
    int y = text.getLinePixel(line);
    // The band height comes from the line at this offset, so only the header line is covered, not
    // the whole row.
    int height = text.getLineHeight(offset);
    // The selection test compares ids null-safely, so a null selectedId selects nothing.
    drawLine(info, text, new Rectangle(area.x, y, area.width, height), location.x,
             bold, Objects.equals(selectedId, info.getId()), false, event.gc);
  }

  private static void drawLine(@NotNull HeaderLine info, @NotNull Control control, @NotNull Rectangle bounds,
                               int x, @Nullable Font bold, boolean selected,
                               boolean plainLabel, @NotNull org.eclipse.swt.graphics.GC gc) {
    Display display = control.getDisplay();
    int scale = DisplayScale.scaleOf(control);
    // Because isActiveLine covers outcome rows that are not in progress, only an in-progress
    // outcome row that is not selected ends up de-emphasized.
    boolean emphasize = isActiveLine(info) || selected;
    boolean deemphasize = !emphasize && info.isOutcome();
    Color background = ColorRegistry.get(backgroundKey(info), display);
    Color foreground = ColorRegistry.get(foregroundKey(info), display);
    Color selectedBackground = lineBackground(display, info);
    int inset = 6 * scale;
    // Full rows draw just the label after the marker space, with no marker, badge or detail; only
    // hidden ids get a gutter band.
    if (info.isFullRow()) {
      gc.setBackground(background);
      gc.fillRectangle(bounds);
      fillHighlight(gc, bounds, bounds.y, bounds.height, display, selected);
      if (ConversationModelBuilder.isHiddenId(info.getId())) {
        gc.setBackground(selectedBackground);
        gc.fillRectangle(bounds.x, bounds.y, gutterWidth(scale), bounds.height);
      }
      gc.setForeground(foreground);
      if (plainLabel) {
        drawClippedText(gc, info.getLabel(), x + inset, bounds.y, bounds.height, bounds.width - 2 * inset);
      }
      else {
        drawText(gc, info.getLabel(), computeStatusX(x, bounds.height, scale), bounds.y, bounds.height);
      }
      return;
    }
    gc.setBackground(background);
    gc.fillRectangle(bounds);
    fillHighlight(gc, bounds, bounds.y, bounds.height, display, selected);
    gc.setBackground(selectedBackground);
    gc.fillRectangle(bounds.x, bounds.y, gutterWidth(scale), bounds.height);
    int labelX = x + inset;
    // The marker uses the foreground when emphasized and the gutter color otherwise; the label
    // starts one inset after the marker's right edge.
    if (!plainLabel) labelX = drawMarker(gc, emphasize ? foreground : selectedBackground, labelX,
                                         bounds.y, bounds.height, info.isExpanded(), scale) + inset;
    String badge = "  [" + info.getBadge() + "]";
    // With a plain label the badge is right-aligned and the label and detail are clipped to stop
    // before it; otherwise statusX is unused.
    int statusX = plainLabel ? bounds.x + bounds.width - inset - gc.stringExtent(badge).x : 0;
    Font oldFont = gc.getFont();
    // The bold font is used for the label only and is swapped back before the badge is drawn.
    if (bold != null) gc.setFont(bold);
    gc.setForeground(deemphasize ? selectedBackground : foreground);
    labelX = plainLabel ? drawClippedText(gc, info.getLabel(), labelX, bounds.y, bounds.height, statusX - labelX)
                          : drawText(gc, info.getLabel(), labelX, bounds.y, bounds.height);
    gc.setFont(oldFont);
    gc.setForeground(emphasize ? foreground : selectedBackground);
    int detailX = plainLabel ? labelX : drawText(gc, badge, labelX, bounds.y, bounds.height);
    if (plainLabel) drawText(gc, badge, Math.max(x + inset, statusX), bounds.y, bounds.height);
    if (!info.getDetail().isBlank()) {
      gc.setForeground(foreground);
      if (plainLabel) drawClippedText(gc, "  " + info.getDetail(), detailX, bounds.y, bounds.height, statusX - detailX);
      else drawText(gc, "  " + info.getDetail(), detailX, bounds.y, bounds.height);
    }
  }

  private static int drawClippedText(@NotNull org.eclipse.swt.graphics.GC gc, @NotNull String text,
                                     int x, int y, int height, int width) {
    // A zero or negative width draws nothing and leaves x where it was.
    if (width <= 0) return x;
    Rectangle originalClip = gc.getClipping();
    try {
      // The new clip is intersected with the existing one so drawing never spreads past the area
      // the caller allowed.
      gc.setClipping(originalClip.intersection(new Rectangle(x, y, width, height)));
      return drawText(gc, TextWrapper.DEFAULT.wrap(text, width, gc), x, y, height);
    }
    finally {
      gc.setClipping(originalClip);
    }
  }

  private static void fillHighlight(@NotNull org.eclipse.swt.graphics.GC gc, @NotNull Rectangle bounds,
                                    int y, int height, @NotNull Display display, boolean selected) {
    if (!selected) return;
    Color oldBackground = gc.getBackground();
    // The highlight mixes 15% of the system selection color into the current background.
    Color highlight = ColorMixer.mix(oldBackground, display.getSystemColor(SWT.COLOR_LIST_SELECTION), 0.15);
    try {
      gc.setBackground(highlight);
      gc.fillRectangle(bounds.x, y, bounds.width, height);
    }
    finally {
      // The mixed color is disposed in the finally block, so no highlight color outlives this
      // call.
      highlight.dispose();
      gc.setBackground(oldBackground);
    }
  }

  private static int gutterWidth(int scale) {
    // Example: scale 2 gives a 6-pixel gutter.
    return Math.max(scale, 3 * scale);
  }

  private static int computeStatusX(int x, int height, int scale) {
    // Reserves an inset, a marker of the same size drawMarker uses, and another inset: scale 1 and
    // height 20 give x + 22.
    return x + 6 * scale + Math.max(6 * scale, height / 2) + 6 * scale;
  }

  @NotNull
  private static Color lineBackground(@NotNull Display display, @NotNull HeaderLine info) {
    return ColorRegistry.get(info.getColorKey(), display);
  }

  private static boolean isActiveLine(@NotNull HeaderLine info) {
    // && binds tighter than ||, so prompts are always active and outcome rows are active once they
    // are no longer in progress.
    return info.isPrompt() || info.isOutcome() && info.getStatus() != EntryStatus.IN_PROGRESS;
  }

  @NotNull
  private static String backgroundKey(@NotNull HeaderLine info) {
    if (info.isOutcome() && info.getStatus() == EntryStatus.COMPLETED)
      return "agent.output.result.background";
    if (info.isOutcome() && info.getStatus() == EntryStatus.FAILED) return "agent.output.failure.background";
    return info.isPrompt() ? "agent.output.prompt.background" : "agent.output.header.background";
  }

  @NotNull
  private static String foregroundKey(@NotNull HeaderLine info) {
    if (info.isOutcome() && info.getStatus() == EntryStatus.COMPLETED)
      return "agent.output.result.foreground";
    if (info.isOutcome() && info.getStatus() == EntryStatus.FAILED) return "agent.output.failure.foreground";
    return info.isPrompt() ? "agent.output.prompt.foreground" : "agent.output.header.foreground";
  }

  @NotNull
  private static String statusKey(@NotNull ConversationRow row) {
    // The order of the checks matters: hidden rows take precedence over prompts, and prompts over
    // failed outcome rows.
    if (ConversationModelBuilder.isHidden(row)) return "agent.output.skippedRuns.bar";
    if (row.getKind() == ItemKind.PROMPT) return "agent.output.prompt.background";
    if (ConversationModelBuilder.isOutcomeItem(row) && row.getStatus() == EntryStatus.FAILED)
      return "agent.output.failure.background";
    return switch (row.getStatus()) {
      case IN_PROGRESS -> "agent.output.status.running";
      // Completed assistant or outcome rows get the completed color; other completed rows fall
      // back to the header foreground.
      case COMPLETED -> row.getKind() == ItemKind.ASSISTANT_OUTPUT
                          || ConversationModelBuilder.isOutcomeItem(row)
        ? "agent.output.status.completed" : "agent.output.header.foreground";
      case FAILED -> "agent.output.status.failed";
    };
  }

  private static int drawMarker(@NotNull org.eclipse.swt.graphics.GC gc, @NotNull Color color,
                                int x, int y, int height, boolean expanded, int scale) {
    // The marker is at least 6 scaled pixels and otherwise half the line height, e.g. 10 for a
    // 20-pixel line at scale 1.
    int size = Math.max(6 * scale, height / 2);
    int centerY = y + height / 2;
    gc.setBackground(color);
    // Expanded rows get a downward-pointing triangle and collapsed rows a right-pointing one; the
    // returned value is the marker's right edge.
    if (expanded) gc.fillPolygon(new int[]{x, centerY - size / 4, x + size,
      centerY - size / 4, x + size / 2, centerY + size / 3});
    else gc.fillPolygon(new int[]{x, centerY - size / 2, x, centerY + size / 2,
      x + size / 2, centerY});
    return x + size;
  }

  private static int drawText(@NotNull org.eclipse.swt.graphics.GC gc, @NotNull String text,
                              int x, int y, int height) {
    // Empty text returns x without measuring, so callers can chain positions through empty
    // strings.
    if (text.isEmpty()) return x;
    Point size = gc.stringExtent(text);
    // Text is centered vertically and drawn transparently over the already-filled background; the
    // returned end x lets the next piece follow it.
    gc.drawText(text, x, y + Math.max(0, (height - size.y) / 2), true);
    return x + size.x;
  }

  @NotNull
  private static List<String> splitLines(@NotNull String text) {
    List<String> lines = new ArrayList<>();
    // CRLF and lone CR are both turned into LF before splitting, and blank lines are dropped, so
    // the index-based pickers only see content.
    for (String line : text.replace("\r\n", "\n").replace('\r', '\n').split("\n"))
      if (!line.isBlank()) lines.add(line);
    return lines;
  }

  @NotNull
  private static String firstOrEmpty(@NotNull List<String> lines) {
    return lines.isEmpty() ? "" : lines.getFirst();
  }

  @NotNull
  private static String lastLineExcluding(@NotNull List<String> lines, @NotNull String... prefixes) {
    // Scans from the end: for "$ make", "ok", "Exit code: 0" with those two prefixes excluded, the
    // result is "ok".
    for (int index = lines.size() - 1; index >= 0; index--) {
      String line = lines.get(index);
      boolean ignored = false;
      for (String prefix : prefixes) if (line.startsWith(prefix)) ignored = true;
      if (!ignored) return line;
    }
    // When every line is excluded, the last line is returned anyway rather than an empty detail.
    return lines.isEmpty() ? "" : lines.getLast();
  }

  @NotNull
  private static String escapeControls(@NotNull String text) {
    // The builder is created only when the first escape is found; text with nothing to escape
    // comes back unchanged.
    StringBuilder result = null;
    for (int index = 0; index < text.length(); index++) {
      String escape = escapeChar(text.charAt(index));
      if (escape == null) {
        if (result != null) result.append(text.charAt(index));
        continue;
      }
      if (result == null) {
        result = new StringBuilder(text.length() + 8);
        // The characters before the first escape are copied in one call, since the loop did not
        // keep them.
        result.append(text, 0, index);
      }
      result.append(escape);
    }
    return result == null ? text : result.toString();
  }

  @Nullable
  private static String escapeChar(char ch) {
    return switch (ch) {
      case '\r' -> "\\r";
      case '\n' -> "\\n";
      case '\t' -> "\\t";
      // Other control characters become a backslash, u and four hex digits; Locale.ROOT keeps the
      // formatting independent of the default locale.
      default -> isControlChar(ch) ? String.format(Locale.ROOT, "\\u%04x", (int) ch) : null;
    };
  }

  private static boolean isControlChar(char ch) {
    int type = Character.getType(ch);
    // Unicode line and paragraph separators are escaped too, since they would also break a
    // single-line header.
    return Character.isISOControl(ch) || type == Character.LINE_SEPARATOR
             || type == Character.PARAGRAPH_SEPARATOR;
  }

  private static int countLines(@NotNull String text) {
    if (text.isEmpty()) return 0;
    int count = 1;
    // The line count is the number of newlines plus one, so "a\n" counts as 2 and an empty string
    // as 0.
    for (int index = 0; index < text.length(); index++) if (text.charAt(index) == '\n') count++;
    return count;
  }
}

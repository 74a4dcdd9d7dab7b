package norterex;

import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The links of the agent output: the rendering keeps each link's URL in the data of its style range.
 */
final class OutputLinks {
    private OutputLinks() {
    }

    /** The link under a menu event, whose coordinates are the display's. */
    @Nullable
    public static String findLink(@NotNull Event event, @NotNull StyledText text, @Nullable AgentTranscript rendering,
            @NotNull RenderedOutput rendered) {
        return rendering == null ? null : linkAt(text, text.toControl(event.x, event.y));
    }

    @Nullable
    static String linkAt(@NotNull StyledText text, @NotNull Point point) {
        int offset = text.getOffsetAtPoint(point);
        // past the trailing half of the last character the offset is the character count
        if (offset < 0 || offset >= text.getCharCount())
            return null;

        StyleRange range = text.getStyleRangeAtOffset(offset);
        return range != null && range.data instanceof String url ? url : null;
    }

    /** Copy Link for a web link; a commit link's handler offers Copy ID. */
    public static void addLinkItems(@NotNull MenuBuilder menu, @Nullable String link) {
        if (link != null && MarkdownSource.extractCommitId(link) == null)
            menu.add(new RunnableAction("Copy Link", () -> ClipboardUtil.copyToClipboard(link)));
    }
}

/*
 * Handles the mouse over the agent output's StyledText. On each move it updates the hand cursor
 * and the tooltip, but only when the link under the pointer changes. A plain left click opens a
 * link, provided the mouse did not drag and no text is selected. The context menu is rebuilt on
 * every request, from the link's items or from the view's own.
 */
package norterex;

import java.util.Objects;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The links and the context menu of the agent output: a link shows a hand and its label, a click opens it,
 * and the context menu offers the link's actions followed by the view's own.
 */
final class OutputTextHandler extends TextHandler {
    @NotNull private final AgentOutputView view;
    @NotNull private final StyledText text;
    @NotNull private final LinkHandler links;
    @NotNull private final CommitLinkHandler menus;
    @Nullable private String hoveredLink;
    @Nullable private Menu menu;
    /**
     * Set by any move with button 1 held and cleared on each press, so releasing after a drag
     * never opens a link.
     */
    private boolean dragged;

    OutputTextHandler(@NotNull AgentOutputView view, @NotNull StyledText text, @NotNull LinkHandler links,
            @NotNull CommitLinkHandler menus) {
        this.view = view;
        this.text = text;
        this.links = links;
        this.menus = menus;
    }

    @Override
    protected void addListeners() {
        listen(SWT.MouseMove, this::onMouseMove);
        listen(SWT.MouseDown, event -> dragged = false);
        listen(SWT.MouseUp, this::onMouseUp);
        listen(SWT.MenuDetect, this::onMenuDetect);
    }

    @Override
    public void dispose() {
        super.dispose();
        if (menu != null)
            menu.dispose();
        menu = null;
    }

    private void onMouseMove(@NotNull Event event) {
        if ((event.stateMask & SWT.BUTTON1) != 0)
            dragged = true;
        String link = OutputLinks.linkAt(text, new Point(event.x, event.y));
        // If the link is the same as before, including both being null, the method returns early,
        // so cursor and tooltip are not reset on every pixel of movement.
        if (Objects.equals(link, hoveredLink))
            return;

        hoveredLink = link;
        text.setCursor(link != null ? text.getDisplay().getSystemCursor(SWT.CURSOR_HAND) : null);
        text.setToolTipText(link != null ? links.linkLabel(link) : null);
    }

    private void onMouseUp(@NotNull Event event) {
        // Ignores other buttons, drags, a pending toggle in the view, and releases that leave text
        // selected.
        if (event.button != 1 || dragged || view.togglePending || text.getSelectionCount() > 0)
            return;

        String link = OutputLinks.linkAt(text, new Point(event.x, event.y));
        if (link != null)
            links.openLink(link, null);
    }

    private void onMenuDetect(@NotNull Event event) {
        // The earlier menu is disposed before a new one is made, so only one exists at a time;
        // dispose frees the last one.
        if (menu != null)
            menu.dispose();
        menu = new Menu(text);
        MenuBuilder builder = new MenuBuilder(menu);
        // MenuDetect gives display coordinates, unlike the mouse events, so toControl converts
        // them before the lookup.
        String link = OutputLinks.linkAt(text, text.toControl(event.x, event.y));
        if (link != null)
            links.populateMenu(link, null, builder, text);
        else
            menus.showMenu(builder);
        text.setMenu(menu);
    }
}

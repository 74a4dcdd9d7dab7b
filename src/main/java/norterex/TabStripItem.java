/*
 * Wraps one CTabItem of a TabStrip, giving access to its data and title and a way to remove it.
 */
package norterex;

import org.eclipse.swt.custom.CTabItem;
import org.jetbrains.annotations.NotNull;

/**
 * One tab of a {@link TabStrip}.
 */
final class TabStripItem {
    @NotNull final CTabItem item;

    TabStripItem(@NotNull CTabItem item) {
        this.item = item;
    }

    public Object getData() {
        return item.getData();
    }

    public void setTitle(@NotNull String title) {
        item.setText(title);
    }

    /**
     * Goes through the strip's removeTab, so the selection handler hears the change. The tab's
     * parent must be a TabStrip.
     */
    public void remove() {
        ((TabStrip) item.getParent()).removeTab(item);
    }
}

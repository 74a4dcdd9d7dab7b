/*
 * Wraps the TreeItem of one tree node, so callers can read and set whether it is expanded; each
 * call goes straight to the item.
 */
package norterex;

import org.eclipse.swt.widgets.TreeItem;
import org.jetbrains.annotations.NotNull;

/**
 * The SWT item that shows a tree node.
 */
final class NodeDisplay {
    private final TreeItem item;

    NodeDisplay(@NotNull TreeItem item) {
        this.item = item;
    }

    public boolean isExpanded() {
        return item.getExpanded();
    }

    public void setExpanded(boolean expanded) {
        item.setExpanded(expanded);
    }
}

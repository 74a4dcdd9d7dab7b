package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * An item of a view, with the items below it.
 */
interface ViewItem {
    /**
     * Never null; an item without children returns an empty list.
     */
    @NotNull
    List<? extends ViewItem> getChildren();
}

/*
 * Turns UI actions into items of one SWT menu. Toggles become check items that show their checked
 * state, and all other actions become push items. Each item runs its action when chosen, and
 * addPrimary makes the item it just added the menu's default.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.jetbrains.annotations.NotNull;

/**
 * Fills a menu with actions.
 */
final class MenuBuilder implements LinkMenu {
    @NotNull private final Menu menu;

    MenuBuilder(@NotNull Menu menu) {
        this.menu = menu;
    }

    @Override
    public void add(@NotNull UiAction action) {
        boolean check = action instanceof CheckActions.Toggle;
        MenuItem item = new MenuItem(menu, check ? SWT.CHECK : SWT.PUSH);
        item.setText(action.getName());
        item.setEnabled(action.isEnabled());
        if (action instanceof CheckActions.Toggle toggle)
            item.setSelection(toggle.checked);
        item.addListener(SWT.Selection, event -> action.run());
    }

    @Override
    public void addPrimary(@NotNull UiAction action) {
        add(action);
        // The item that add just created is the last one, so index count minus one finds it.
        menu.setDefaultItem(menu.getItem(menu.getItemCount() - 1));
    }

    /** Adds a separator unless the menu is empty or already ends with one. */
    public void addSeparator() {
        int count = menu.getItemCount();
        // The style bits are tested, not the item's text, so repeated calls never put two
        // separators in a row.
        if (count > 0 && (menu.getItem(count - 1).getStyle() & SWT.SEPARATOR) == 0)
            new MenuItem(menu, SWT.SEPARATOR);
    }
}

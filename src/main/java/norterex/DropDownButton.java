/*
 * Builds a push button whose label ends in a down-pointing triangle; each click disposes the
 * button's previous menu, fills a fresh one through the MenuFiller and shows it just below the
 * button. setEnabled and applyState act only once createButton has made the button. A click does
 * nothing while no filler is set.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A button that pops up a menu, filled anew each time, below itself.
 */
final class DropDownButton {
    @NotNull private final String label;
    @Nullable private Button button;
    @Nullable private MenuFiller filler;

    DropDownButton(@NotNull String label) {
        this.label = label;
    }

    @NotNull
    public Button createButton(@NotNull Composite parent) {
        Button created = new Button(parent, SWT.PUSH);
        created.setText(label + " \u25be");
        created.addListener(SWT.Selection, event -> openMenu(created));
        button = created;
        return created;
    }

    public void setMenuFiller(@NotNull MenuFiller filler) {
        this.filler = filler;
    }

    public void setEnabled(boolean enabled) {
        if (button != null && !button.isDisposed())
            button.setEnabled(enabled);
    }

    public void applyState(@NotNull WidgetState state) {
        if (button != null)
            state.apply(button);
    }

    private void openMenu(@NotNull Button owner) {
        if (filler == null)
            return;

        // The old menu is disposed before a new one replaces it, so repeated clicks do not pile up
        // menus.
        if (owner.getMenu() != null)
            owner.getMenu().dispose();
        Menu menu = new Menu(owner);
        filler.fill(new MenuBuilder(menu));
        owner.setMenu(menu);
        Rectangle bounds = owner.getBounds();
        // Bounds are relative to the parent, so the parent converts the button's lower-left corner
        // to display coordinates.
        Point location = owner.getParent().toDisplay(bounds.x, bounds.y + bounds.height);
        menu.setLocation(location);
        menu.setVisible(true);
    }
}

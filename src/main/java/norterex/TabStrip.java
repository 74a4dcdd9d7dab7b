package norterex;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabFolder2Adapter;
import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A row of closable tabs, each carrying a data object. The content is shown elsewhere: the selection handler
 * hears every change of the selected tab, also one made by code or by removing a tab.
 */
final class TabStrip extends CTabFolder {
    @NotNull private Runnable selectionHandler = () -> {
    };
    @NotNull private Consumer closeHandler = data -> {
    };

    TabStrip(@NotNull String name, @NotNull Composite parent) {
        super(parent, SWT.CLOSE | SWT.TOP | SWT.FLAT);
        Accessibility.setName(name, this);
        addListener(SWT.Selection, event -> selectionHandler.run());
        addCTabFolder2Listener(new CTabFolder2Adapter() {
            @Override
            public void close(CTabFolderEvent event) {
                event.doit = false;
                closeTab((CTabItem) event.item);
            }
        });
    }

    /** Only as high as the tabs: the content is shown elsewhere. */
    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        Point size = super.computeSize(wHint, hHint, changed);
        size.y = computeTrim(0, 0, 0, 0).height;
        return size;
    }

    public void setSelectionHandler(@NotNull Runnable handler) {
        selectionHandler = handler;
    }

    public void setCloseHandler(@NotNull Consumer handler) {
        closeHandler = handler;
    }

    @NotNull
    public TabStripItem addTab(@NotNull String title, @NotNull Object data) {
        CTabItem item = new CTabItem(this, SWT.NONE);
        item.setText(title);
        item.setData(data);
        return new TabStripItem(item);
    }

    @NotNull
    public List getTabs() {
        return Arrays.stream(getItems()).map(TabStripItem::new).toList();
    }

    public int getTabCount() {
        return getItemCount();
    }

    @NotNull
    public Rectangle getTabBounds(int index) {
        return getItem(index).getBounds();
    }

    public void setSelectedTab(@NotNull TabStripItem tab) {
        setSelection(tab.item);
        selectionHandler.run();
    }

    @Nullable
    public Object getSelectedData() {
        CTabItem selected = getSelection();
        return selected != null ? selected.getData() : null;
    }

    /** Asks the close handler to close the tab, as its close button does. */
    void closeTab(@NotNull CTabItem item) {
        closeHandler.accept(item.getData());
    }

    void removeTab(@NotNull CTabItem item) {
        item.dispose();
        selectionHandler.run();
    }
}

package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A view of the main window: its content is built once in the host and lives until the host closes it.
 */
abstract class ToolView {
    @NotNull private final ViewHost host;
    @Nullable private Control content;

    /** @param id the view's id in the host */
    ToolView(@NotNull ViewHost host, @NotNull String id) {
        this.host = host;
    }

    protected void setTitle(@NotNull String title) {
        host.setTitle(title);
    }

    /** Builds the content: in a shell of its own if the view makes one, else in the host. */
    protected final void initialize() {
        Control created = createShell(host.getShell());
        content = created != null ? created : createContent(host.getArea());
        content.addListener(SWT.Dispose, event -> {
            content = null;
            dispose();
        });
    }

    @NotNull
    protected abstract Control createContent(@NotNull Composite parent);

    @Nullable
    protected abstract Control createShell(@NotNull Shell parent);

    protected void dispose() {
        if (content != null && !content.isDisposed())
            content.dispose();
        content = null;
    }

    public boolean isShown() {
        return content != null && host.isShown();
    }

    public void activate() {
        host.activate();
    }

    public void open() {
        host.open();
    }
}

/*
 * Builds SWT push buttons bound to a UiAction. Each button takes the action's name and enabled
 * state, runs the action when selected, and follows later enabled-state changes.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

/**
 * Creates push buttons that run an action and follow its enabled state.
 */
final class ActionButtons {
    private ActionButtons() {
    }

    @NotNull
    public static Button create(@NotNull UiAction action, @NotNull Composite parent) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(action.getName());
        button.setEnabled(action.isEnabled());
        button.addListener(SWT.Selection, event -> action.run());
        // Nothing here removes this listener when the button goes away, so it checks for disposal
        // before touching the widget.
        action.addChangeListener(() -> {
            if (!button.isDisposed())
                button.setEnabled(action.isEnabled());
        });
        return button;
    }
}

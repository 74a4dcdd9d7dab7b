/*
 * A composite with a StackLayout that shows only its top control; showing a card makes it the top
 * control and lays out again, and a null card shows no child.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A composite that shows one of its children at a time.
 */
final class CardPanel extends Composite {
    @NotNull private final StackLayout stack = new StackLayout();

    CardPanel(@NotNull Composite parent) {
        super(parent, SWT.NONE);
        setLayout(stack);
    }

    public void showCard(@Nullable Control card) {
        stack.topControl = card;
        // Setting topControl alone doesn't move anything; layout(true, true) flushes the cached
        // sizes of all descendants and repositions them.
        layout(true, true);
    }

    public void showControl(@Nullable Control card) {
        showCard(card);
    }

    @Nullable
    public Control getVisibleCard() {
        return stack.topControl;
    }
}

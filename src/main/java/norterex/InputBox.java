/*
 * Wraps an SWT multi-line Text so that edits, focus loss and submission reach the callbacks given
 * to the constructor. Plain Enter or keypad Enter submits instead of inserting a newline. With any
 * modifier held, the key goes through, so Shift+Enter adds a line.
 */
package norterex;

import java.util.Objects;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A multi-line prompt field: Enter submits, Shift+Enter starts a new line.
 */
final class InputBox {
    @NotNull private final Text text;
    @NotNull private final Runnable onSubmit;

    InputBox(@NotNull Composite parent, @NotNull Runnable onChange, @NotNull Runnable onFocusOut,
            @NotNull Runnable onSubmit) {
        this.onSubmit = onSubmit;
        this.text = new Text(parent, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
        text.addListener(SWT.Modify, event -> onChange.run());
        text.addListener(SWT.FocusOut, event -> onFocusOut.run());
        text.addListener(SWT.KeyDown, event -> {
            if ((event.keyCode == SWT.CR || event.keyCode == SWT.KEYPAD_CR) &&
                    (event.stateMask & SWT.MODIFIER_MASK) == 0) {
                // Clearing doit stops the Text from inserting the line break the key would
                // otherwise add.
                event.doit = false;
                submit();
            }
        });
    }

    @NotNull
    public Control getControl() {
        return text;
    }

    @NotNull
    public String getInputText() {
        return text.getText();
    }

    public void setInputText(@NotNull String input) {
        // Setting the text only when it differs avoids a Modify event, and so an onChange call,
        // when the text is already in place.
        if (!Objects.equals(text.getText(), input))
            text.setText(input);
    }

    public void insertText(@NotNull String input) {
        text.insert(input);
    }

    public void clearInput() {
        setInputText("");
    }

    public void submit() {
        onSubmit.run();
    }

    public void setInputEnabled(boolean enabled) {
        text.setEnabled(enabled);
    }

    public void setHint(@Nullable String hint) {
        // An empty string clears the hint when null is given.
        text.setMessage(hint != null ? hint : "");
    }

    public void focus() {
        text.setFocus();
    }
}

package norterex;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * Creates actions that a menu shows with a check mark.
 */
final class CheckActions {
    private CheckActions() {
    }

    /** The handler gets the checked state the item had before the click. */
    @NotNull
    public static UiAction create(@NotNull String name, boolean checked, @NotNull Consumer<Boolean> handler) {
        return new Toggle(name, checked, handler);
    }

    static final class Toggle extends UiAction {
        final boolean checked;
        @NotNull private final Consumer<Boolean> handler;

        Toggle(@NotNull String name, boolean checked, @NotNull Consumer<Boolean> handler) {
            super(name);
            this.checked = checked;
            this.handler = handler;
        }

        @Override
        protected void execute() {
            handler.accept(checked);
        }
    }
}

package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A menu action that runs a task.
 */
final class RunnableAction extends UiAction {
    @NotNull private final Runnable task;

    RunnableAction(@NotNull String name, @NotNull Runnable task) {
        super(name);
        this.task = task;
    }

    @Override
    protected void execute() {
        task.run();
    }
}

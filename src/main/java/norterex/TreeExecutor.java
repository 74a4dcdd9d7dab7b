/*
 * Runs a task right away when called on the display's thread, or else queues it there without
 * waiting.
 */
package norterex;

import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

/**
 * Runs tree updates on the SWT thread.
 */
final class TreeExecutor {
    private final Display display;

    TreeExecutor(@NotNull Display display) {
        this.display = display;
    }

    public void execute(@NotNull Runnable task) {
        if (display.getThread() == Thread.currentThread()) {
            task.run();
        }
        else {
            // Returns before the task runs, so the caller must not count on its effects yet.
            display.asyncExec(task);
        }
    }
}

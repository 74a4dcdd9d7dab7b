package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Runs tasks later, for example on the UI thread through {@code Display::asyncExec}.
 */
@FunctionalInterface
interface TaskScheduler {

	void schedule(@NotNull Runnable task);
}

package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Work that is not done at once: {@link #schedule()} hands it to the scheduler, which executes it later.
 */
abstract class ScheduledTask implements Runnable {

	private final TaskScheduler scheduler;

	protected ScheduledTask(@NotNull TaskScheduler scheduler) {
		this.scheduler = scheduler;
	}

	void schedule() {
		scheduler.schedule(this);
	}

	@Override
	public final void run() {
		execute();
	}

	protected abstract void execute();
}

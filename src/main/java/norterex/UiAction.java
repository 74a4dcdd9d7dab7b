package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * An action of a menu or button; it runs only when it is enabled and its work may run.
 */
abstract class UiAction {

	private final @NotNull String name;
	private boolean enabled = true;

	protected UiAction(@NotNull String name) {
		this.name = name;
	}

	protected abstract void execute();

	/** Whether the work behind the action may run now. */
	protected boolean isRunning() {
		return true;
	}

	public final void run() {
		if (enabled && isRunning()) {
			execute();
		}
	}

	public @NotNull String getName() {
		return name;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}

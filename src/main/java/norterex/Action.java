package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A command of the user interface: shown in a menu under its label, run when chosen.
 */
public class Action {

	@Nullable
	private final String label;
	private final boolean enabled;
	@Nullable
	private String hint;

	public Action(@Nullable String label, boolean enabled) {
		this.label = label;
		this.enabled = enabled;
	}

	// Without a label of its own an action shows its class name in words: ScopeResetAction shows "Scope Reset".
	public @NotNull String getLabel() {
		return label != null ? label : labelOf(getClass());
	}

	public boolean isEnabled() {
		return enabled;
	}

	public @Nullable String getHint() {
		return hint;
	}

	public void setHint(@Nullable String hint) {
		this.hint = hint;
	}

	public void run() {
	}

	static @NotNull String labelOf(@NotNull Class<?> type) {
		return type.getSimpleName().replaceAll("(Action|Builder)$", "").replaceAll("(?<=[a-z])(?=[A-Z])", " ");
	}
}

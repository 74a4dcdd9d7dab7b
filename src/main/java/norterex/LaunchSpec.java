package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The model and reasoning effort a run was launched with: the default ones, unless its command line names others.
 */
record LaunchSpec(@Nullable String defaultModel, @Nullable String defaultEffort) {

	public @Nullable String modelFor(@NotNull List<String> command) {
		return optionValue(command, "model");
	}

	public @Nullable String effortFor(@NotNull List<String> command) {
		return optionValue(command, "model_reasoning_effort");
	}

	// `-c key=value`, `--key value` or `--key=value`
	private static @Nullable String optionValue(@NotNull List<String> command, @NotNull String key) {
		for (int i = 0; i < command.size(); i++) {
			final String arg = command.get(i);
			if (arg.startsWith(key + "=") && i > 0 && command.get(i - 1).equals("-c")) {
				return unquote(arg.substring(key.length() + 1));
			}
			if (arg.equals("--" + key) && i + 1 < command.size()) {
				return command.get(i + 1);
			}
			if (arg.startsWith("--" + key + "=")) {
				return arg.substring(key.length() + 3);
			}
		}
		return null;
	}

	private static @NotNull String unquote(@NotNull String value) {
		return value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"") ? value.substring(1, value.length() - 1) : value;
	}
}

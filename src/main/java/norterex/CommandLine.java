package norterex;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

final class CommandLine {

	private static final Pattern PLAIN_ARGUMENT = Pattern.compile("[\\w@%+=:,./-]+");

	private CommandLine() {
	}

	/** Formats the arguments as a shell command line, quoting those that need it. */
	public static @NotNull String format(@NotNull List<String> arguments) {
		return arguments.stream()
				.map(argument -> PLAIN_ARGUMENT.matcher(argument).matches() ? argument : "'" + argument.replace("'", "'\\''") + "'")
				.collect(Collectors.joining(" "));
	}
}

package norterex;

import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

final class TextUtils {

	// CSI and OSC sequences and two-character escapes of terminal output
	private static final Pattern ANSI_ESCAPE = Pattern.compile("\u001B(?:\\[[0-?]*[ -/]*[@-~]|][^\u0007\u001B]*(?:\u0007|\u001B\\\\)|[@-Z\\\\-_])");

	private TextUtils() {
	}

	/** Removes terminal escape sequences. */
	public static @NotNull String clean(@NotNull String text) {
		return ANSI_ESCAPE.matcher(text).replaceAll("");
	}

	public static @NotNull String join(@NotNull List<String> lines) {
		return String.join("\n", lines);
	}

	/** Turns each run of white space into one space and strips the ends. */
	public static @NotNull String collapseSpaces(@NotNull String text) {
		return text.replaceAll("\\s+", " ").strip();
	}
}

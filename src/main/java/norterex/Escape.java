package norterex;

import org.jetbrains.annotations.NotNull;

final class Escape {

	private Escape() {
	}

	// Resolves \\, \n, \r, \t and \\uXXXX; other escaped characters stand for themselves.
	@NotNull
	public static String unescape(@NotNull String text) throws SettingsParseException {
		if (text.indexOf('\\') < 0) {
			return text;
		}

		StringBuilder result = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// A backslash as the last character has nothing to escape and is kept as is.
			if (c != '\\' || i + 1 == text.length()) {
				result.append(c);
				continue;
			}

			c = text.charAt(++i);
			switch (c) {
				case 'n' -> result.append('\n');
				case 'r' -> result.append('\r');
				case 't' -> result.append('\t');
				case 'u' -> {
					try {
						result.append((char)Integer.parseInt(text.substring(i + 1, i + 5), 16));
					}
					catch (NumberFormatException | IndexOutOfBoundsException e) {
						throw new SettingsParseException("Invalid escape in " + text);
					}
					i += 4;
				}
				default -> result.append(c);
			}
		}
		return result.toString();
	}
}

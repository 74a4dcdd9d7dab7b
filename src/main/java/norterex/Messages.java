package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Texts shown to the user; NorteRex ships in English only, so the key is the text.
 */
final class Messages {

	private Messages() {
	}

	/**
	 * Returns the key unchanged: there is no lookup, formatting or fallback.
	 */
	public static @NotNull String get(@NotNull String text) {
		return text;
	}
}

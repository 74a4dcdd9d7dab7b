package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A settings document that cannot be read.
 */
final class SettingsParseException extends Exception {
	/**
	 * Carries only a message; no underlying cause is kept.
	 */
	SettingsParseException(@NotNull String message) {
		super(message);
	}
}

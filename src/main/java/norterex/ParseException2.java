package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A settings document that cannot be read.
 */
final class ParseException2 extends Exception {
	ParseException2(@NotNull String message) {
		super(message);
	}
}

/*
 * Adds requireNonNull, which returns the value or throws IllegalStateException on null through
 * notNull.
 */
package norterex;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nullable;

/**
 * Another name of {@link Checks}.
 */
class Asserts extends Checks {

	@Contract("null -> fail")
	public static <T> T requireNonNull(@Nullable T value) {
		return notNull(value);
	}
}

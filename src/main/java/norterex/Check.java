/*
 * Short-named checks: isTrue throws IllegalStateException when false, and require returns the
 * value or throws the same on null.
 */
package norterex;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nullable;

/**
 * The short name of {@link Checks}.
 */
class Check extends Checks {

	@Contract("false -> fail")
	public static void isTrue(boolean condition) {
		assertTrue(condition);
	}

	@Contract("null -> fail")
	public static <T> T require(@Nullable T value) {
		return notNull(value);
	}
}

/*
 * Static checks that throw IllegalStateException with a fixed message when a condition is false or
 * a value is null; check and nonNull delegate to assertTrue and notNull.
 */
package norterex;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nullable;

/**
 * Assertions that throw when a condition the code relies on does not hold.
 */
class Checks {

	@Contract("false -> fail")
	public static void assertTrue(boolean condition) {
		if (!condition) {
			throw new IllegalStateException("Assertion failed");
		}
	}

	@Contract("false -> fail")
	public static void check(boolean condition) {
		assertTrue(condition);
	}

	@Contract("null -> fail")
	public static <T> T notNull(@Nullable T value) {
		if (value == null) {
			throw new IllegalStateException("Unexpected null");
		}
		// Returns the same reference, so a call can wrap an expression inline.
		return value;
	}

	@Contract("null -> fail")
	public static <T> T nonNull(@Nullable T value) {
		return notNull(value);
	}
}

package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The type a read value is loaded as.
 */
final class ValueBinding {
	final Class<?> type;

	ValueBinding(@NotNull Class<?> type) {
		this.type = type;
	}
}

/*
 * Creates a new Log on each call; both getters do the same.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class LogFactory {

	private LogFactory() {
	}

	public static @NotNull Log getLog(@NotNull String name) {
		return new Log(name);
	}

	public static @NotNull Log getLogger(@NotNull String name) {
		return getLog(name);
	}
}

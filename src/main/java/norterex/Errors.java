package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class Errors {

	private Errors() {
	}

	// A value's type and text, for messages.
	@NotNull
	public static String describe(@Nullable Object value) {
		return value == null ? "null" : value.getClass().getSimpleName() + " " + value;
	}

	@NotNull
	public static String identitySuffix(@NotNull Object object) {
		return "@" + Integer.toHexString(System.identityHashCode(object));
	}

	// Verbose error reporting; in a debug build it adds the debug actions.
	static boolean verbose;

	// This is a release build.
	static boolean isDebugBuild() {
		return false;
	}
}

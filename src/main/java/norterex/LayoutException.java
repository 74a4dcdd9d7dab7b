package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A layout that cannot be computed from its input.
 */
public class LayoutException extends RuntimeException {

	public LayoutException(@NotNull String message) {
		super(message);
	}
}

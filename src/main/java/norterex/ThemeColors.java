/*
 * Looks up a theme colour by its key string for a display, forwarding straight to ColorRegistry.
 */
package norterex;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

final class ThemeColors {

	private ThemeColors() {
	}

	public static @NotNull Color getColor(@NotNull String key, @NotNull Display display) {
		return ColorRegistry.get(key, display);
	}
}

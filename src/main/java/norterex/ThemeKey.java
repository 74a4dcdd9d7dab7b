package norterex;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/**
 * The name of a colour of the theme, resolved by {@link ColorRegistry}.
 */
record ThemeKey(@NotNull String key) {

	public static @NotNull Color getColor(@NotNull ThemeKey key, @NotNull Control control) {
		return ColorRegistry.get(key.key(), control.getDisplay());
	}
}

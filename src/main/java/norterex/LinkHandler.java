package norterex;

import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Opens the links of a text, names them and fills their context menu.
 */
interface LinkHandler {

	void openLink(@NotNull String url, @Nullable Object data);

	/** The text that tells what opening the link does, or null for none. */
	@Nullable String linkLabel(@NotNull String url);

	void populateMenu(@NotNull String url, @Nullable Object data, @NotNull LinkMenu menu, @NotNull Control control);
}

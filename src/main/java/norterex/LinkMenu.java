package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The context menu of a link, as its handler fills it.
 */
interface LinkMenu {

	/** Adds the action that a click on the link runs. */
	void addPrimary(@NotNull UiAction action);

	void add(@NotNull UiAction action);
}

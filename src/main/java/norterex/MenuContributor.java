package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Adds actions of its own to a window's actions before they go into the menu bar.
 */
interface MenuContributor {
	void contribute(@NotNull ActionMap actions, @NotNull Owner owner);
}

package norterex;

/**
 * The edition a window's actions are registered for.
 */
interface Product {

	// True for the main window, false for a secondary window such as the log window.
	boolean isFullEdition();
}

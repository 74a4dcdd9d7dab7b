package norterex;

/**
 * A command a menu action runs.
 */
@FunctionalInterface
interface Command {

	void run();
}

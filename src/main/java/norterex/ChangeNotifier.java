package norterex;

/**
 * Told whenever a value of a settings tree changes.
 */
public interface ChangeNotifier {
	/**
	 * Takes no argument: listeners learn only that something changed, not what.
	 */
	void setChanged();
}

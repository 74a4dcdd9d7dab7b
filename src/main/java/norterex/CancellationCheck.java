package norterex;

/**
 * Polled by long computations; throws to stop them.
 */
@FunctionalInterface
interface CancellationCheck {
	void checkCancelled(int step) throws CancelledException;
}

package norterex;

/**
 * Hears when a piece of background work starts and finishes.
 */
interface ProgressListener {

	void started(int count);

	void finished(int count);
}

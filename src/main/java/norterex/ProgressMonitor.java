package norterex;

/**
 * Tells a background job whether it should stop.
 */
interface ProgressMonitor {
	boolean isCancelled();
}

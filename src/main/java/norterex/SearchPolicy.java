package norterex;

/**
 * Polled by a search; throws when it has to stop.
 */
interface SearchPolicy {
	void poll() throws SearchAbort;
}

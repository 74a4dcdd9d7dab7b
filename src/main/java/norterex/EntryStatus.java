package norterex;

/**
 * The state of a conversation row's work.
 */
enum EntryStatus {
	/**
	 * There is no separate state for cancelled or not-yet-started work.
	 */
	IN_PROGRESS, COMPLETED, FAILED
}

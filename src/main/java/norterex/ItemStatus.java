package norterex;

/**
 * Whether a transcript item may still change or is complete.
 */
enum ItemStatus {
	UPDATED, COMPLETED
}

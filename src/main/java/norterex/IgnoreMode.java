package norterex;

/**
 * Which differences a compare does not show.
 */
enum IgnoreMode {
	None,
	/** Differences in whitespace only. */
	Whitespace
}

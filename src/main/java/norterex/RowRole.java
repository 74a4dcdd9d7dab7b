package norterex;

/**
 * A conversation row's place in its run: the row that tells the run's outcome, or any other.
 */
enum RowRole {
	DEFAULT, OUTCOME
}

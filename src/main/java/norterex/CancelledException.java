package norterex;

/**
 * Thrown when a computation was cancelled.
 */
class CancelledException extends Exception {
}

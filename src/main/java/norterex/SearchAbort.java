package norterex;

/**
 * Thrown when a search has to stop.
 */
final class SearchAbort extends Exception {
}

package norterex;

/**
 * Narrows which sessions of a repository a panel shows.
 */
interface SessionFilter {
}

package norterex;

/**
 * What a repository tree node shows.
 */
interface NodeValue {
}

package norterex;

/**
 * Marks a value whose computation may be cached.
 */
interface Cacheable {
}

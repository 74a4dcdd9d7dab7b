package norterex;

/**
 * @param trimEnds match the common head and tail first, outside the search
 */
record LcsOptions(boolean trimEnds) {
}

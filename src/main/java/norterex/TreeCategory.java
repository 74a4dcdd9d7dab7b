package norterex;

/**
 * The view a tree belongs to.
 */
enum TreeCategory {
    log
}

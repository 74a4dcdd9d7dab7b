package norterex;

/**
 * Which items a node filter takes: all, or only those checked out on disk.
 */
enum ItemScope {
    ALL, ON_DISK
}

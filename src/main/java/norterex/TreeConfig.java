package norterex;

/**
 * How a tree labels its nodes: {@code showRefs} adds the refs at a submodule's checked-out commit.
 */
record TreeConfig(boolean showRefs) {
}

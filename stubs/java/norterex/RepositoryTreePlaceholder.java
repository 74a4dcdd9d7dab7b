// TEMPORARY, drop at merge: stands in for the tree part's RepositoryTree (src/main/java, still excluded) only so that
// ActionRegistrar, which merely receives it, compiles before the tree part lands.
package norterex;

class RepositoryTree {
}

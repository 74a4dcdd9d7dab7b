package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Builds the submodule tree of each root the tree adds, then tells the listener; passes removals on.
 */
final class TreeListenerAdapter {
    private final TreeListener listener;
    private RepositoryTree tree;

    TreeListenerAdapter(@NotNull TreeListener listener) {
        this.listener = listener;
    }

    public void attach(@NotNull RepositoryTree tree) {
        this.tree = tree;
    }

    void nodeAdded(@NotNull RepositoryRoot root) {
        tree.rebuild(root);
        listener.onNodeAdded(root);
    }

    void nodeRemoved(@NotNull RepositoryRoot root) {
        listener.onNodeRemoved(root);
    }
}

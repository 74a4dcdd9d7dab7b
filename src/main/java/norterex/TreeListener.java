/*
 * Callbacks for repository roots being added to or removed from the tree.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface TreeListener {
    void onNodeAdded(@NotNull RepositoryRoot node);
    void onNodeRemoved(@NotNull RepositoryRoot node);
}

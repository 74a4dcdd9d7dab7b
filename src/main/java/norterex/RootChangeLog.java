package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The program's tree listener: logs the repositories the tree starts and stops showing.
 */
final class RootChangeLog implements TreeListener {
    private static final Log LOG = LogFactory.getLog("norterex.log.repositoryTree");

    @Override
    public void onNodeAdded(@NotNull RepositoryRoot node) {
        LOG.log("Showing " + node.getDirectory());
    }

    @Override
    public void onNodeRemoved(@NotNull RepositoryRoot node) {
        LOG.log("No longer showing " + node.getDirectory());
    }
}

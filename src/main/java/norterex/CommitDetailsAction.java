/*
 * Action on a repository item that opens the details of the item's commit in a given target. It is
 * eligible only when the item is available and has a commit. The same commit lookup is repeated
 * when the action is applied.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class CommitDetailsAction extends AbstractItemAction {
    private final boolean checkRefs;
    private final DetailsTarget target;
    private final ActionHost host;

    public CommitDetailsAction(boolean checkRefs, @NotNull RepositoryItem node, @NotNull DetailsTarget target, @NotNull ActionHost host) {
        super(node);

        this.checkRefs = checkRefs;
        this.target = target;
        this.host = host;

        // Runs only after every field is set, because isEligible reads checkRefs.
        updateState();
    }

    @Override
    protected boolean isEligible(@NotNull RepositoryItem node) {
        // With ref checking on, a repository whose info the ref checks don't support is never
        // eligible.
        if (checkRefs && !RefChecks.isSupported(node.getRepositoryInfo())) {
            return false;
        }

        CommitInfo rev = node.getCommit(false);
        return node.isAvailable(true) && rev != null;
    }

    @Override
    protected void applyTo(@NotNull RepositoryItem node) {
        CommitInfo rev = Checks.notNull(node.getCommit(false));
        // Loading is requested only when ref checking is on and the commit is not yet loaded.
        CommitDetailsOpener.open(checkRefs && !rev.isLoaded(), true, node.getWorkingTree(true), Checks.notNull(rev.getId()), target, host.getWindow().getShell(), host);
    }
}

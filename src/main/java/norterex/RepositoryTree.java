/*
 * Builds and maintains a tree of repository roots whose nodes mirror super-projects and their
 * submodules. The factory wires a node source that looks up commit refs for each repository, then
 * attaches the listener adapter to the finished tree. rebuild first gathers a state per relative
 * path from each super-project's ancestor chain and submodule entries. It then matches those paths
 * to existing nodes, adds the missing ones, assigns values, removes stale nodes and selects the
 * focus chain. nodeForPath uses a location set through setPendingPath and clears it after one use.
 */
package norterex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RepositoryTree extends AbstractTree {
    private static final Log LOG = LogFactory.getLog("norterex.log.repositoryTree");

    private final RefSource refSource;

    /**
     * Location chain for the next root that gets created; nodeForPath reads it once and then
     * clears it.
     */
    private NodeLocation pendingPath;

    public static RepositoryTree create(@NotNull TreeModel repo, @NotNull TreeConfig config, @NotNull TreeExecutor executor, @NotNull TreeListener listener, @NotNull CommitRefsProvider refsProvider, @NotNull RefSource refSource) {
        TreeNodeSource source = new TreeNodeSource(config, executor,
                (aRepo, key) -> {
                    CommitRefs commitRefs = refsProvider.getCommitRefs(aRepo);
                    // Yields null when the provider has no refs for that repository.
                    return commitRefs != null ? CommitRefsLookup.find(key, commitRefs) : null;
                });

        TreeListenerAdapter wrapper = new TreeListenerAdapter(listener);
        RepositoryTree tree = new RepositoryTree(repo, executor, source, wrapper, refSource);
        // The adapter receives the tree only now, because the tree's constructor needs the adapter
        // first.
        wrapper.attach(tree);
        return tree;
    }

    private RepositoryTree(@NotNull TreeModel repo, @NotNull TreeExecutor executor, NodeSource source, TreeListenerAdapter wrapper, RefSource refSource) {
        super(source, new TreeNodeFactory(), repo, wrapper, executor, TreeCategory.log);
        this.refSource = refSource;
    }

    @Override
    protected void onNodeAdded(RepositoryRoot node) {
    }

    @Override
    protected void onNodeRemoved(RepositoryRoot node) {
    }

    @Override
    protected Collection getChildren(RepositoryRoot node) {
        // Roots report no children through this hook; nodes below a root are added by rebuild.
        return Collections.emptyList();
    }

    @Override
    protected boolean isFile(RepositoryRoot node) {
        // Anything that is not a directory counts as a file, including a path that does not exist.
        return !Files.isDirectory(node.getDirectory());
    }

    @Override
    protected void updateNode(TreeNode node, boolean children) {
        NodeDisplay nodeDetails = node.getDisplay();
        if (nodeDetails != null) {
            // Keeps the display's expanded flag in step with the children argument before the base
            // update runs.
            nodeDetails.setExpanded(children);
        }

        super.updateNode(node, children);
    }

    public void setPendingPath(NodeLocation pendingPath) {
        this.pendingPath = pendingPath;
    }

    @Nullable
    public final TreeNode findNode(@NotNull SuperProject superProject) {
        // Breadth-first search of each root's subtree for a node whose location equals the
        // super-project's location; the first match is returned, and null if there is none.
        for (TreeNode root : getRoots()) {
            List pending = new ArrayList<>();
            pending.add(root);
            while (!pending.isEmpty()) {
                TreeNode node = (TreeNode) pending.removeFirst();
                if (node.getValue() instanceof LocatedNode && ((LocatedNode) node.getValue()).getNodeLocation().equals(superProject.getLocation())) {
                    return node;
                }

                pending.addAll(node.getChildren());
            }
        }
        return null;
    }

    public void rebuild(@NotNull RepositoryRoot spi) {
        FontRegistry.ensureInitialized();

        TreeNode rootNode = getRootNode(spi);
        // Nothing is rebuilt when no tree node exists yet for this root.
        if (rootNode == null) {
            return;
        }

        // All per-path state is gathered before the tree is touched, so every super-project has
        // been read before any node changes.
        NodeStateMap states = new NodeStateMap();
        for (SuperProject superProject : spi.getSuperProjects()) {
            NodeLocation superPath = superProject.getLocation();

            // register every ancestor location and link each one to the path of its parent
            NodeLocation tempPath = null;
            NodeLocation location = superPath;
            while (location != null) {
                RelativePath path = location.getRelativePath();
                NodeState state = states.stateFor(path);
                // For a chain a/b/c the loop visits c, then b, then a. At each step the previous
                // location gets the current path as its parentPath, so c points to b and b points
                // to a. A later super-project overwrites the source of a path it shares.
                state.source = location;
                if (tempPath != null) {
                    states.stateFor(tempPath.getRelativePath()).parentPath = path;
                }
                tempPath = location;
                location = location.getParent();
            }

            SortedSubmodules submodules = superProject.getSubmodules();
            RelativePath projectPath = superPath.getRelativePath();
            for (SubmoduleEntry node : submodules.getEntries()) {
                RelativePath childPath = projectPath.resolve(node.getName());

                NodeState state = states.stateFor(childPath);
                state.value = node.getStatus();
                // A source already set from an ancestor chain is kept; a child location is built
                // only when none exists.
                if (state.source == null) {
                    state.source = NodeLocation.child(superPath, node.getName());
                }

                // A submodule's parent is its super-project's path, and this replaces any parent
                // set earlier.
                states.stateFor(childPath).parentPath = projectPath;
            }
        }

        Map pathMap = new HashMap<>();
        pathMap.put(RelativePath.ROOT, rootNode);

        List pending = new ArrayList<>();
        pending.add(rootNode);
        // Breadth-first walk that indexes every existing node by its path, so matching nodes are
        // reused rather than recreated.
        while (pending.size() > 0) {
            TreeNode curr = (TreeNode) pending.removeFirst();
            pathMap.put(Checks.notNull(curr.getPath()), curr);
            pending.addAll(curr.getChildren());
        }

        Set preserved = new HashSet<>();
        preserved.add(rootNode);

        // Paths are handled in comparator order. The addChild lookup below needs each parent path
        // to be in pathMap already, either from the existing tree or from an earlier pass of this
        // loop.
        for (RelativePath path : (List<RelativePath>) Lists.sorted(states.keys, RelativePathComparators.DEFAULT)) {
            NodeState state = states.stateFor(path);
            TreeNode node = (TreeNode) pathMap.get(path);
            if (node == null) {
                // Top-level paths hang off the root; deeper paths need the parentPath recorded
                // while states were gathered.
                RelativePath parentPath = !path.isTopLevel() ? Checks.notNull(state.parentPath) : RelativePath.ROOT;
                node = Checks.notNull((TreeNode) pathMap.get(parentPath)).addChild(path, path.relativize(parentPath).asString());
                pathMap.put(path, node);
            }

            preserved.add(node);

            // A super-project at this location gets its own ref value, or else a plain value for
            // its location. Otherwise a recorded submodule status becomes a status value, and with
            // neither the node gets a plain value.
            SuperProject superProject = spi.findSuperProject(Checks.notNull(state.source));
            if (superProject != null) {
                SortedSubmodules submodules = superProject.getSubmodules();
                RefValue value = submodules.getOwnValue();
                applyValue(node, value != null ? value : new PlainNodeValue(superProject.getLocation()));
            }
            else if (state.value != null) {
                applyValue(node, new StatusNodeValue(Checks.notNull(state.source), state.value.getState(), state.value.isActive()));
            }
            else {
                applyValue(node, new PlainNodeValue(Checks.notNull(state.source)));
            }
        }

        // When no paths were gathered, the root node takes the root value, if there is one.
        if (states.keys.isEmpty()) {
            RefValue spiNode = spi.getRootValue();
            if (spiNode != null) {
                applyValue(rootNode, spiNode);
            }
        }

        // Removes every indexed node not kept in this pass; the root survives because it was
        // preserved first.
        for (TreeNode node : (Collection<TreeNode>) pathMap.values()) {
            if (!preserved.contains(node)) {
                node.remove();
            }
        }

        List pathNodes = new ArrayList<>();
        // Collects the existing nodes along the focus location and its ancestors, deepest first,
        // skipping locations with no node.
        NodeLocation curr = spi.getFocusLocation();
        while (curr != null) {
            TreeNode pathNode = (TreeNode) pathMap.get(curr.getRelativePath());
            if (pathNode != null) {
                pathNodes.add(pathNode);
            }
            curr = curr.getParent();
        }

        // The refresh happens before selection, so the selection applies to the updated tree.
        refresh();
        // When the focus resolves only to the root and the root is collapsed, nothing is selected.
        if (pathNodes.size() == 1 && pathNodes.contains(rootNode)) {
            NodeDisplay rootNodeDetails = rootNode.getDisplay();
            if (rootNodeDetails != null && !rootNodeDetails.isExpanded()) {
                pathNodes.clear();
            }
        }

        if (pathNodes.size() > 0) {
            selectNodes(pathNodes);
        }
    }

    @Override protected RepositoryRoot nodeForPath(@NotNull Path path) {
        // reuse the pending location chain up to the entry for this directory, if there is one
        NodeLocation pendingPath = null;
        if (this.pendingPath != null) {
            NodeLocation curr = this.pendingPath;
            while (curr != null) {
                // For a pending chain r/a/b and a path equal to a's file system path, the chain is
                // truncated at a. Without any match, a fresh location on a file root is used
                // instead.
                if (curr.getFileSystemPath().equals(path)) {
                    pendingPath = NodeLocation.truncate(this.pendingPath, curr);
                    break;
                }
                curr = curr.getParent();
            }
        }

        if (pendingPath == null) {
            pendingPath = NodeLocation.of(new FileRoot(path));
        }

        // Cleared whether or not it matched, so a pending location serves at most one call.
        this.pendingPath = null;
        return new RepositoryRoot(pendingPath, refSource);
    }

    private static void applyValue(TreeNode node, NodeValue value) {
        // The supplier builds the debug message only when the logger asks for it.
        LOG.debug(() -> "Tree node " + node.getName() + " gets " + Errors.describe(value));
        node.setValue(value);
    }

    @Nullable
    private static Boolean lookupValue(@NotNull LocatedNode ref, @NotNull RepositoryRoot root) {
        NodeLocation parentPath = ref.getNodeLocation();
        NodeLocation path = parentPath.getParent();
        SuperProject parentProject = path != null ? root.findSuperProject(path) : null;
        if (parentProject == null) {
            return null;
        }

        SortedSubmodules parentSubmodules = parentProject.getSubmodules();
        SubmoduleEntry submoduleEntry = parentSubmodules.findEntry(parentPath.getRelativePath());
        NodeStatus submoduleStatus = submoduleEntry != null ? submoduleEntry.getStatus() : null;
        if (submoduleStatus == null) {
            return null;
        }

        SuperProject project = root.findSuperProject(parentPath);
        if (project == null) {
            return submoduleStatus.isActive();
        }

        SortedSubmodules projectSubmodules = project.getSubmodules();
        if (Versions.compare(parentSubmodules.getVersion(), projectSubmodules.getVersion()) > 0) {
            return submoduleStatus.isActive();
        }
        return null;
    }
}

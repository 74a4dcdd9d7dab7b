/*
 * Keeps an SWT tree's root nodes in step with the paths of a TreeModel. Each model change hands
 * syncRoots to the executor. createControl builds the tree and syncs once, and syncs are skipped
 * until then. syncRoots first removes the roots whose path left the model, then adds roots for new
 * paths. It fills each non-file root with one child per getChildren entry and tells the subclass
 * hooks and the listener of every change.
 */
package norterex;

import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An SWT tree with one root node for each repository directory of its model.
 */
abstract class AbstractTree {
    private final NodeSource source;
    private final TreeNodeFactory factory;
    private final TreeModel model;
    private final TreeListenerAdapter listener;
    /**
     * Both maps are keyed by model path and kept in step by syncRoots. Insertion order follows the
     * model's order for roots added in the same sync.
     */
    private final Map<Path, RepositoryRoot> roots = new LinkedHashMap<>();
    private final Map<Path, TreeNode> rootNodes = new LinkedHashMap<>();
    private Tree control;

    protected AbstractTree(@NotNull NodeSource source, @NotNull TreeNodeFactory factory, @NotNull TreeModel model, @NotNull TreeListenerAdapter listener, @NotNull TreeExecutor executor, @NotNull TreeCategory category) {
        this.source = source;
        this.factory = factory;
        this.model = model;
        this.listener = listener;
        // The listener does not sync by itself; it passes syncRoots to the executor, so the tree
        // is only touched where that executor runs it.
        model.addListener(() -> executor.execute(this::syncRoots));
    }

    protected abstract void onNodeAdded(RepositoryRoot root);

    protected abstract void onNodeRemoved(RepositoryRoot root);

    /**
     * The names of the nodes a root gets when it is added.
     */
    protected abstract Collection<?> getChildren(RepositoryRoot root);

    protected abstract boolean isFile(RepositoryRoot root);

    protected abstract RepositoryRoot nodeForPath(@NotNull Path path);

    /**
     * Creates the SWT tree in {@code parent} and adds the model's roots to it.
     */
    @NotNull
    public Tree createControl(@NotNull Composite parent) {
        control = new Tree(parent, SWT.MULTI);
        syncRoots();
        return control;
    }

    @NotNull
    public Set<TreeNode> getRoots() {
        // A copy, so callers can keep or iterate it while later syncs change the roots.
        return new LinkedHashSet<>(rootNodes.values());
    }

    @Nullable
    public TreeNode getRootNode(@NotNull RepositoryRoot root) {
        // Keyed by the root's directory, which must equal the model path the node was added under;
        // returns null when no root node has that key.
        return rootNodes.get(root.getDirectory());
    }

    /**
     * Updates the label of {@code node} and, if {@code children}, of its subtree.
     */
    protected void updateNode(TreeNode node, boolean children) {
        node.getItem().setText(source.getLabel(node));
        if (children) {
            for (TreeNode child : node.getChildren()) {
                updateNode(child, true);
            }
        }
    }

    public void refresh() {
        for (TreeNode root : rootNodes.values()) {
            updateNode(root, true);
        }
    }

    public void selectNodes(@NotNull List<TreeNode> nodes) {
        // Needs createControl to have run first, since control is null before it. SWT replaces any
        // current selection with these items.
        control.setSelection(nodes.stream().map(TreeNode::getItem).toArray(TreeItem[]::new));
    }

    private void syncRoots() {
        // Before createControl or after disposal there is no tree to update; createControl's own
        // call to syncRoots picks up the roots later.
        if (control == null || control.isDisposed()) {
            return;
        }
        List<Path> paths = model.getPaths();
        // Loops over a copy of the keys because roots.remove inside the loop would break iteration
        // over the live key set.
        for (Path path : List.copyOf(roots.keySet())) {
            if (!paths.contains(path)) {
                RepositoryRoot root = roots.remove(path);
                rootNodes.remove(path).remove();
                onNodeRemoved(root);
                listener.nodeRemoved(root);
            }
        }
        // Example: with roots {a, b} and model paths [a, c], the first loop drops b, this loop
        // adds c, and a is left untouched.
        for (Path path : paths) {
            if (!roots.containsKey(path)) {
                RepositoryRoot root = nodeForPath(path);
                TreeNode node = factory.createRoot(control, path);
                // File roots get no children. Every other root gets one child per getChildren
                // entry, located at the entry's string form resolved against RelativePath.ROOT and
                // labelled with that same string.
                if (!isFile(root)) {
                    for (Object child : getChildren(root)) {
                        node.addChild(RelativePath.ROOT.resolve(child.toString()), child.toString());
                    }
                }
                // The maps are filled before the hooks run, so onNodeAdded and the listener
                // already find the root in getRoots and getRootNode.
                roots.put(path, root);
                rootNodes.put(path, node);
                onNodeAdded(root);
                listener.nodeAdded(root);
            }
        }
    }
}

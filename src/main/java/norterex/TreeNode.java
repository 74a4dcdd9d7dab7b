package norterex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.TreeItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A node of a repository tree, shown by an SWT tree item.
 */
final class TreeNode implements RepositoryItem {
    @Nullable
    private final TreeNode parent;
    private final TreeItem item;
    private final RelativePath path;
    private final String name;
    private final List<TreeNode> children = new ArrayList<>();
    private NodeValue value;

    TreeNode(@Nullable TreeNode parent, @NotNull TreeItem item, @NotNull RelativePath path, @NotNull String name) {
        this.parent = parent;
        this.item = item;
        this.path = path;
        this.name = name;
        item.setData(this);
    }

    @NotNull
    TreeItem getItem() {
        return item;
    }

    /**
     * The item, or null once the node is removed.
     */
    @Nullable
    public NodeDisplay getDisplay() {
        return item.isDisposed() ? null : new NodeDisplay(item);
    }

    public NodeValue getValue() {
        return value;
    }

    public void setValue(NodeValue value) {
        this.value = value;
    }

    @NotNull
    public String getName() {
        return name;
    }

    /**
     * The path below the root's repository, ROOT at the root.
     */
    @NotNull
    public RelativePath getPath() {
        return path;
    }

    @Override
    @NotNull
    public List<TreeNode> getChildren() {
        return List.copyOf(children);
    }

    @NotNull
    public TreeNode addChild(@NotNull RelativePath path, @NotNull String name) {
        TreeNode child = new TreeNode(this, new TreeItem(item, SWT.NONE), path, name);
        children.add(child);
        return child;
    }

    /**
     * Removes this node and its subtree; a second call does nothing.
     */
    public void remove() {
        if (parent != null) {
            parent.children.remove(this);
        }
        if (!item.isDisposed()) {
            item.dispose();
        }
    }

    @Override
    public Object getModel() {
        return value;
    }

    @Override
    @NotNull
    public Repository getRepositoryInfo() {
        return new Repository(getWorkingTree(false));
    }

    /**
     * Shown in the tree and, if {@code onDisk}, checked out.
     */
    @Override
    public boolean isAvailable(boolean onDisk) {
        return !item.isDisposed() && (!onDisk || Files.isDirectory(getWorkingTree(false)));
    }

    /**
     * The commit checked out here, with its subject if {@code load}; null for an unborn or missing repository.
     */
    @Override
    @Nullable
    public CommitInfo getCommit(boolean load) {
        List<String> lines = GitLines.read(getWorkingTree(false), "log", "-1", "--format=%H %s");
        if (lines.isEmpty()) {
            return null;
        }
        String[] idAndSubject = lines.getFirst().split(" ", 2);
        return new CommitInfo(idAndSubject[0], load ? idAndSubject[1] : null);
    }

    @Override
    @NotNull
    public Path getWorkingTree(boolean resolve) {
        Path directory = ((LocatedNode) value).getNodeLocation().getFileSystemPath();
        return resolve ? directory.toAbsolutePath().normalize() : directory;
    }
}

package norterex;

import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.jetbrains.annotations.NotNull;

final class TreeNodeFactory {
    /**
     * A root node for a repository directory, at first valued by its location.
     */
    @NotNull
    public TreeNode createRoot(@NotNull Tree tree, @NotNull Path directory) {
        TreeNode node = new TreeNode(null, new TreeItem(tree, SWT.NONE), RelativePath.ROOT, String.valueOf(directory.getFileName()));
        node.setValue(new PlainNodeValue(NodeLocation.of(new FileRoot(directory))));
        return node;
    }
}

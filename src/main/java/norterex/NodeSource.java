package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Gives the text a tree shows for a node.
 */
interface NodeSource {
    @NotNull
    String getLabel(@NotNull TreeNode node);
}

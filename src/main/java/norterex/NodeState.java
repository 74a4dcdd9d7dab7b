/*
 * Mutable per-path record filled in while a repository tree is rebuilt.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

class NodeState {
    RelativePath parentPath;

    @Nullable
    NodeStatus value;

    NodeLocation source;
}

package norterex;

import org.jetbrains.annotations.Nullable;

class NodeState {
    RelativePath childPath;

    @Nullable
    NodeStatus value;

    NodeLocation source;
}

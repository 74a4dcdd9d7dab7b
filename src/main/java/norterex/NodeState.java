package norterex;

import org.jetbrains.annotations.Nullable;

class NodeState {
    RelativePath childPath;

    @Nullable
    EntryStatus value;

    NodeLocation source;
}

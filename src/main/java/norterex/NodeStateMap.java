/*
 * Creates one state per path on first request and appends that path to keys, so each path appears
 * in keys exactly once, in first-request order.
 */
package norterex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

class NodeStateMap {
    final List keys = new ArrayList<>();
    private final Map states = new HashMap<>();

    protected NodeState stateFor(@NotNull RelativePath path) {
        NodeState state = (NodeState) states.get(path);
        if (state == null) {
            state = new NodeState();
            keys.add(path);
            states.put(path, state);
        }

        return state;
    }
}

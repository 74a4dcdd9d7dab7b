/*
 * Keeps a list of connectors per key in a hash map. add appends, remove drops one occurrence, and
 * connectedTo returns a copy of a key's list.
 */
package norterex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Connectors grouped by a key.
 */
final class ConnectorIndex {

	private final Map<Object, List<Connector>> connectors = new HashMap<>();

	static @NotNull ConnectorIndex create() {
		return new ConnectorIndex();
	}

	public void add(Object key, @NotNull Connector connector) {
		// Duplicates are kept: adding the same connector twice lists it twice.
		connectors.computeIfAbsent(key, k -> new ArrayList<>()).add(connector);
	}

	public void remove(Object key, @NotNull Connector connector) {
		List<Connector> list = connectors.get(key);
		if (list != null) {
			// Removes only the first equal occurrence; an emptied list stays in the map.
			list.remove(connector);
		}
	}

	public @NotNull List<Connector> connectedTo(Object key) {
		// A copy, so callers may change it freely; an unknown key gives an empty list.
		return new ArrayList<>(connectors.getOrDefault(key, List.of()));
	}
}

package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Actions by id, plus actions without an id. A child map looks up what it lacks in its parent, and may hold its own
 * action under an id the parent has.
 */
final class ActionMap implements ActionSource {

	@Nullable
	private final ActionMap parent;
	private final Map<AgentKey, Action> byKey = new LinkedHashMap<>();
	private final List<Action> all = new ArrayList<>();

	ActionMap() {
		this(null);
	}

	ActionMap(@Nullable ActionMap parent) {
		this.parent = parent;
	}

	void put(@NotNull AgentKey key, @NotNull Action action, @NotNull Owner owner) {
		if (byKey.putIfAbsent(key, action) != null) {
			throw new IllegalArgumentException("Action " + key + " is registered already");
		}
		all.add(action);
	}

	void add(@NotNull Action action) {
		all.add(action);
	}

	@Override
	public @Nullable Action find(@NotNull AgentKey key) {
		Action action = byKey.get(key);
		return action == null && parent != null ? parent.find(key) : action;
	}

	@NotNull Action require(@NotNull AgentKey key) {
		Action action = find(key);
		if (action == null) {
			throw new NoSuchElementException("No action " + key);
		}
		return action;
	}

	// This map's own actions, in the order they were added.
	@Override
	public @NotNull Collection<Action> getAll() {
		return Collections.unmodifiableList(all);
	}

	@NotNull Set<AgentKey> keys() {
		return Collections.unmodifiableSet(byKey.keySet());
	}
}

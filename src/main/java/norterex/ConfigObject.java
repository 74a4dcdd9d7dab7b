/*
 * Holds one node of a settings tree as an insertion-ordered map from key to plain value, nested
 * object or list, and routes every read and write through the shared lock helpers of its Context.
 * Setters tell the shared ChangeNotifier only when the stored value really changes. Nested objects
 * and lists are created on demand and share this node's context and notifier. writeTo and readFrom
 * convert the tree to and from plain maps and lists, recursing into nested objects.
 */
package norterex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An object of a settings tree: named values, nested objects and lists, in the order they were first set.
 * Equality is identity: objects are keys of the reference maps and members of lists.
 */
class ConfigObject extends LockedAccess implements Node {
	final ChangeNotifier notifier;
	private final Map<String, Object> values = new LinkedHashMap<>();

	ConfigObject(@NotNull Context context, @NotNull ChangeNotifier notifier) {
		super(context);
		this.notifier = notifier;
	}

	@Override
	@Nullable
	public String getString(@NotNull String key, @Nullable String defaultValue) {
		// A typed getter returns the default both for a missing key and for a value of another
		// type, e.g. after setLong("n", 3L), getInt("n", 0) gives 0 because a Long is not an
		// Integer.
		return get(key) instanceof String value ? value : defaultValue;
	}

	public boolean getBoolean(@NotNull String key, boolean defaultValue) {
		return get(key) instanceof Boolean value ? value : defaultValue;
	}

	public int getInt(@NotNull String key, int defaultValue) {
		return get(key) instanceof Integer value ? value : defaultValue;
	}

	@Override
	public void setString(@NotNull String key, @NotNull String value) {
		set(key, value);
	}

	public void setBoolean(@NotNull String key, boolean value) {
		set(key, value);
	}

	public void setInt(@NotNull String key, int value) {
		set(key, value);
	}

	public void setLong(@NotNull String key, long value) {
		set(key, value);
	}

	@NotNull
	public ConfigObject getObject(@NotNull String key) {
		// Creates the nested object on first use without notifying a change; if the key already
		// holds a plain value or a list, the cast throws ClassCastException.
		return (ConfigObject)writeLocked(() -> values.computeIfAbsent(key, k -> new ConfigObject(context, notifier)));
	}

	@NotNull
	public ObjectList getList(@NotNull String key) {
		return (ObjectList)writeLocked(() -> values.computeIfAbsent(key, k -> new ObjectList(context, notifier)));
	}

	@NotNull
	public Set<String> getKeys() {
		// Returns a copy taken under the read lock, so the caller may iterate it while others
		// write.
		return (Set<String>)readLocked(() -> new LinkedHashSet<>(values.keySet()));
	}

	// Nested objects are written as maps, lists as lists.
	void writeTo(@NotNull Map out) {
		// Nested objects recurse under the same lock, which works because the lock is reentrant.
		readLocked(() -> {
			for (Map.Entry<String, Object> entry : values.entrySet()) {
				if (entry.getValue() instanceof ConfigObject object) {
					Map map = new LinkedHashMap();
					object.writeTo(map);
					out.put(entry.getKey(), map);
				}
				else if (entry.getValue() instanceof ObjectList list) {
					List items = new ArrayList();
					list.saveTo(items);
					out.put(entry.getKey(), items);
				}
				else {
					out.put(entry.getKey(), entry.getValue());
				}
			}
			return null;
		});
	}

	void readFrom(@NotNull Map<?, ?> in) {
		writeLocked(() -> {
			// Entries with a null value are skipped and leave any existing value in place.
			for (Map.Entry<?, ?> entry : in.entrySet()) {
				// Keys of any type become strings, e.g. an Integer key 1 becomes "1".
				String key = String.valueOf(entry.getKey());
				if (entry.getValue() instanceof Map<?, ?> map) {
					// Merges into the existing nested object rather than replacing it, so keys
					// absent from the map keep their values.
					getObject(key).readFrom(map);
				}
				else if (entry.getValue() instanceof List<?> list) {
					getList(key).loadFrom(list);
				}
				else if (entry.getValue() != null) {
					set(key, entry.getValue());
				}
			}
			return null;
		});
	}

	@Nullable
	private Object get(@NotNull String key) {
		return readLocked(() -> values.get(key));
	}

	private void set(@NotNull String key, @NotNull Object value) {
		writeLocked(() -> {
			// put returns the previous value, so setting an equal value again does not notify,
			// while Integer 3 replacing Long 3 does, as they are not equal.
			if (!value.equals(values.put(key, value))) {
				notifier.setChanged();
			}
			return null;
		});
	}
}

/*
 * Keeps an ordered list of configuration objects that share one context and change notifier,
 * guarding the list operations with the context's read or write lock. Mutators take the write
 * lock, change the backing list and then mark the notifier changed. Readers take the read lock and
 * return results gathered while it was held, such as the fresh lists from filter, copy and mapAll.
 * saveTo and loadFrom convert between these objects and plain lists of strings and maps. The
 * private firstMatch search expects its caller to hold a lock already.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ObjectList extends LockedAccess implements Listing {
	/**
	 * Contains only ConfigObject entries, because every insertion path either creates one or casts
	 * the given node to ConfigObject first.
	 */
	private final List items;
	private final ChangeNotifier notifier;

	public ObjectList(@NotNull Context context, ChangeNotifier notifier) {
		super(context);
		this.items = new ArrayList();
		this.notifier = notifier;
	}

	@Override
	public String toString() {
		return "size = " + this.items.size();
	}

	@Override
	@NotNull
	public ConfigObject add() {
		this.context.writeLock();

		try {
			ConfigObject newObject = new ConfigObject(this.context, this.notifier);
			this.items.add(newObject);
			this.notifier.setChanged();
			return newObject;
		} finally {
			this.context.writeUnlock();
		}
	}

	@Override
	@NotNull
	public ConfigObject insert(int index) {
		this.context.writeLock();

		try {
			// Index may equal size, which appends at the end; e.g. with 3 items, index 3 is
			// accepted and 4 is rejected.
			Checks.assertTrue(index >= 0);
			Checks.assertTrue(index <= this.items.size());
			ConfigObject newObject = new ConfigObject(this.context, this.notifier);
			this.items.add(index, newObject);
			this.notifier.setChanged();
			return newObject;
		} finally {
			this.context.writeUnlock();
		}
	}

	@Override
	public void addItem(@NotNull Node node) {
		this.context.writeLock();

        try {
			ConfigObject o = (ConfigObject)node;
			// An object may appear only once, and it must have been built with this list's context
			// and notifier, as add() does.
			Checks.assertTrue(!this.items.contains(o));
			Checks.assertTrue(o.context == this.context);
			Checks.assertTrue(o.notifier == this.notifier);
			this.items.add(o);
			this.notifier.setChanged();
		} finally {
			this.context.writeUnlock();
		}
	}

	@Override
	public void insertItem(int index, @NotNull Node item) {
		this.context.writeLock();

		try {
			Checks.assertTrue(index >= 0);
			Checks.assertTrue(index <= this.items.size());
			ConfigObject o = (ConfigObject)item;
			// Same checks as addItem, applied after the index bounds.
			Checks.assertTrue(!this.items.contains(o));
			Checks.assertTrue(o.context == this.context);
			Checks.assertTrue(o.notifier == this.notifier);
			this.items.add(index, o);
			this.notifier.setChanged();
		} finally {
			this.context.writeUnlock();
		}

	}

	@Override
	public void forEachItem(@NotNull Consumer action) {
		this.context.readLock();

		try {
			Iterator iterator = this.items.iterator();

			while(true) {
				if (!iterator.hasNext()) {
					break;
				}

				ConfigObject item = (ConfigObject)iterator.next();
				// The action runs while the read lock is still held.
				action.accept(item);
			}
		} finally {
			this.context.readUnlock();
		}

	}

	@Nullable
	public Node findFirst(@NotNull Predicate predicate) {
		this.context.readLock();

		Node result;
		try {
			result = this.firstMatch(predicate);
		} finally {
			this.context.readUnlock();
		}

		return result;
	}

	@Override
	@NotNull
	public List filter(@NotNull Predicate filter) {
		this.context.readLock();

		try {
			// A new list on each call, so callers can keep it after the lock is released.
			ArrayList filtered = new ArrayList();
			Iterator iterator = this.items.iterator();

			while(iterator.hasNext()) {
				Node item = (Node)iterator.next();
				if (filter.test(item)) {
					filtered.add(item);
				}
			}

			return filtered;
		} finally {
			this.context.readUnlock();
		}
	}

	@Override
	@Nullable
	public Node find(@NotNull final String key, @NotNull final String value) {
		return this.findFirst(new Predicate<Node>() {
			public boolean test(Node item) {
				// Items lacking the key get null from getString and never match, since value is
				// non-null and equals(null) is false.
				return value.equals(item.getString(key, null));
			}
		});
	}

	@Override
	@NotNull
	public Node findOrCreate(@NotNull final String key, @NotNull final String value) {
		// A newly created item gets key set to value, so a second call with the same pair finds it
		// instead of adding another.
		return this.findOrAdd(new Predicate<Node>() {
			public boolean test(Node item) {
				return value.equals(item.getString(key, null));
			}
		}, new Consumer<Node>() {
			public void accept(Node node) {
				node.setString(key, value);
			}
		});
	}

	@Override
	@NotNull
	public Node findOrAdd(@NotNull Predicate predicate, @NotNull Consumer newItem) {
		// The write lock covers both the search and the add, so two callers cannot both miss and
		// each add an item.
		this.context.writeLock();

		try {
			Node res = this.firstMatch(predicate);
			if (res == null) {
				res = this.add();
				newItem.accept(res);
			}

			return res;
		} finally {
			this.context.writeUnlock();
		}
	}

	@Override
	@NotNull
	public List copy() {
		this.context.readLock();

		ArrayList result;
		try {
			// Shallow copy: the same item objects in a separate list.
			result = new ArrayList(this.items);
		} finally {
			this.context.readUnlock();
		}

		return result;
	}

	@Override
	@NotNull
	public List mapAll(@NotNull Mapper mapper) {
		this.context.readLock();

		try {
			ArrayList res = new ArrayList(this.items.size());
			Iterator iterator = this.items.iterator();

			while(iterator.hasNext()) {
				Node item = (Node)iterator.next();
				// Null results are dropped, so the returned list can be shorter than this one.
				Object value = mapper.fromPart(item);
				if (value != null) {
					res.add(value);
				}
			}

			return res;
		} finally {
			this.context.readUnlock();
		}
	}

	@Override
	public void setAll(@NotNull Collection items) {
		this.context.writeLock();

		try {
			// Precondition: items has no duplicates and every one is already in this list, so
			// setAll can only reorder or drop items. Example: with [a, b, c], setAll([c, a])
			// leaves [c, a], while [a, a] or [a, d] fail the checks.
			Set set = new HashSet(items);
			Checks.assertTrue(set.size() == items.size());
			set.removeAll(this.items);
			Checks.assertTrue(set.isEmpty());
			this.items.clear();
			Iterator iterator = items.iterator();

			while(iterator.hasNext()) {
				Node item = (Node)iterator.next();
				this.items.add((ConfigObject)item);
			}

			this.notifier.setChanged();
		} finally {
			this.context.writeUnlock();
		}

	}

	@Override
	public void replaceAll(@NotNull Collection newItems, @NotNull PartWriter writer) {
		this.context.writeLock();

		try {
			// Existing items are discarded first. Each element of newItems then gets a fresh item
			// from add(), which the writer fills in, so the order follows the collection's
			// iteration.
			this.items.clear();
			Iterator iterator = newItems.iterator();

			while(iterator.hasNext()) {
				Object object = iterator.next();
				writer.toPart(object, this.add());
			}

			this.notifier.setChanged();
		} finally {
			this.context.writeUnlock();
		}

	}

	@Override
	public void clear() {
		this.context.writeLock();

		try {
			this.items.clear();
			this.notifier.setChanged();
		} finally {
			this.context.writeUnlock();
		}

	}

	@Override
	public void remove(@NotNull Node item) {
		this.context.writeLock();

		try {
			// The item must be present; List.remove then drops its first equals-match.
			Checks.assertTrue(this.items.contains(item));
			this.items.remove(item);
			this.notifier.setChanged();
		} finally {
			this.context.writeUnlock();
		}

	}

	@Override
	public void removeIf(@NotNull Predicate filter) {
		this.context.writeLock();

		try {
			// setChanged is called only when at least one item was removed.
			if (this.items.removeIf(filter)) {
				this.notifier.setChanged();
			}
		} finally {
			this.context.writeUnlock();
		}

	}

	@Override
	public boolean isEmpty() {
		this.context.readLock();

		boolean result;
		try {
			result = this.items.isEmpty();
		} finally {
			this.context.readUnlock();
		}

		return result;
	}

	// Items holding only a single unnamed value are written as plain strings, all others as maps.
	void saveTo(List out) {
		List itemList = this.itemsView();
		Iterator iterator = itemList.iterator();

		while(iterator.hasNext()) {
			ConfigObject item = (ConfigObject)iterator.next();
			// An item with exactly one key whose value under the empty key is a non-null string
			// becomes that plain string. For example, {"": "x"} saves as "x", but a single key
			// "name" gives null here and falls through to the map form.
			if (item.getKeys().size() == 1) {
				String value = item.getString("", null);
				if (value != null) {
					out.add(value);
					continue;
				}
			}

			Map valueMap = new LinkedHashMap();
			out.add(valueMap);
			item.writeTo(valueMap);
		}
	}

	void loadFrom(List items) {
		Iterator iterator = items.iterator();

		while(iterator.hasNext()) {
			Object item = iterator.next();
			// Reverses saveTo: maps are read into a new item, and strings are stored under the
			// empty key.
			if (item instanceof Map) {
				this.add().readFrom((Map)item);
			} else if (item instanceof String) {
				this.add().setString("", (String)item);
			} else {
				// Items added before the bad element stay in the list.
				throw new IllegalArgumentException(Errors.describe(item));
			}
		}

	}

	private List itemsView() {
		// A read-only wrapper over the live list, not a copy.
		return Collections.unmodifiableList(this.items);
	}

	@Nullable
	private Node firstMatch(Predicate predicate) {
		Iterator iterator = this.items.iterator();

		Node item;
		do {
			if (!iterator.hasNext()) {
				return null;
			}

			item = (Node)iterator.next();
		} while(!predicate.test(item));

		return item;
	}


}

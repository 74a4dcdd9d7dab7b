/*
 * Declares the operations on an ordered list of settings-tree nodes. These cover adding and
 * inserting nodes, iterating and filtering them, looking one up by the value of a key (optionally
 * creating it), copying or mapping all items, replacing them, and removing them.
 */
package norterex;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A list of objects in a settings tree.
 */
interface Listing {
	@NotNull
	Node add();

	@NotNull
	Node insert(int index);

	void addItem(@NotNull Node node);

	void insertItem(int index, @NotNull Node item);

	void forEachItem(@NotNull Consumer action);

	@NotNull
	List filter(@NotNull Predicate filter);

	@Nullable
	Node find(@NotNull String key, @NotNull String value);

	@NotNull
	Node findOrCreate(@NotNull String key, @NotNull String value);

	@NotNull
	Node findOrAdd(@NotNull Predicate predicate, @NotNull Consumer newItem);

	@NotNull
	List copy();

	@NotNull
	List mapAll(@NotNull Mapper mapper);

	void setAll(@NotNull Collection items);

	void replaceAll(@NotNull Collection newItems, @NotNull PartWriter writer);

	void clear();

	void remove(@NotNull Node item);

	void removeIf(@NotNull Predicate filter);

	boolean isEmpty();
}

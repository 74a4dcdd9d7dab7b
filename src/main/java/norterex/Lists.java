package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

final class Lists {

	private Lists() {
	}

	// Adds the mapped items to target and returns it.
	@NotNull
	public static <S, T, C extends Collection<? super T>> C map(@NotNull Iterable<S> items, @NotNull Function<S, T> function, @NotNull C target) {
		for (S item : items) {
			target.add(function.apply(item));
		}
		return target;
	}

	// A new list of the items in the comparator's order.
	@NotNull
	public static <T> List<T> sorted(@NotNull Collection<? extends T> items, @NotNull Comparator<? super T> comparator) {
		final List<T> list = new ArrayList<>(items);
		list.sort(comparator);
		return list;
	}

	// The items of all collections, each once, in the order first met.
	@SafeVarargs
	@NotNull
	public static <T> Set<T> union(@NotNull Collection<? extends T>... collections) {
		Set<T> union = new LinkedHashSet<>();
		for (Collection<? extends T> collection : collections) {
			union.addAll(collection);
		}
		return union;
	}
}

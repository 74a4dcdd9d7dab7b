package norterex;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

final class ListUtil {

	private ListUtil() {
	}

	/**
	 * Sorts the list in place and returns it.
	 */
	public static <T> @NotNull List<T> sort(@NotNull Collection<T> list, @NotNull Comparator<? super T> comparator) {
		List<T> sorted = (List<T>) list;
		sorted.sort(comparator);
		return sorted;
	}
}

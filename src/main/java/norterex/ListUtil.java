package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

final class ListUtil {

	private ListUtil() {
	}

	/**
	 * Sorts the list in place and returns it; another collection is sorted into a new list.
	 */
	public static <T> @NotNull List<T> sort(@NotNull Collection<T> list, @NotNull Comparator<? super T> comparator) {
		// A List argument is sorted itself, so the caller's own list is reordered and returned.
		List<T> sorted = list instanceof List<T> items ? items : new ArrayList<>(list);
		sorted.sort(comparator);
		return sorted;
	}
}

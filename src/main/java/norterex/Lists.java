package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

final class Lists {

	private Lists() {
	}

	public static <T> @NotNull List<T> sorted(@NotNull Collection<? extends T> items, @NotNull Comparator<? super T> comparator) {
		List<T> sorted = new ArrayList<>(items);
		sorted.sort(comparator);
		return sorted;
	}
}

package norterex;

import java.util.Collection;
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
}

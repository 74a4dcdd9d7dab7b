package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

final class Lists {
    private Lists() {
    }

    /**
     * A new list of {@code items} in the order of {@code comparator}.
     */
    @NotNull
    public static <T> List<T> sorted(@NotNull Collection<? extends T> items, @NotNull Comparator<? super T> comparator) {
        List<T> list = new ArrayList<>(items);
        list.sort(comparator);
        return list;
    }
}

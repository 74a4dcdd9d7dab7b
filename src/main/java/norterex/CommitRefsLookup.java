package norterex;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

final class CommitRefsLookup {
    private CommitRefsLookup() {
    }

    /**
     * The other refs at the commit {@code ref} points to, by name.
     */
    @NotNull
    public static List<String> find(@NotNull String ref, @NotNull CommitRefs refs) {
        String id = refs.commitIds().get(ref);
        return refs.commitIds().entrySet().stream()
                .filter(entry -> !entry.getKey().equals(ref) && Objects.equals(entry.getValue(), id))
                .map(entry -> entry.getKey()).sorted().toList();
    }
}

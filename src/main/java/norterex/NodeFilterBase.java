package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Walks a start item and the items below it: accepted items go to {@link #onNode}, included ones are descended into.
 */
abstract class NodeFilterBase {
    private final RepositoryItem start;
    private final ItemScope scope;
    private final List<ViewItem> matches = new ArrayList<>();

    protected NodeFilterBase(@NotNull RepositoryItem start, @NotNull ItemScope scope) {
        this.start = start;
        this.scope = scope;
    }

    /**
     * Walks the items; gives those {@link #onNode} kept.
     */
    @NotNull
    public final List<ViewItem> apply() {
        visit(start);
        return matches;
    }

    private void visit(@NotNull ViewItem item) {
        if (accepts(item)) {
            onNode(item);
        }
        if (includes(item)) {
            for (ViewItem child : item.getChildren()) {
                visit(child);
            }
        }
    }

    protected boolean accepts(@NotNull ViewItem node) {
        return scope == ItemScope.ALL || ((RepositoryItem) node).isAvailable(true);
    }

    protected boolean includes(@NotNull ViewItem node) {
        return accepts(node);
    }

    protected void onNode(@NotNull ViewItem node) {
        matches.add(node);
    }
}

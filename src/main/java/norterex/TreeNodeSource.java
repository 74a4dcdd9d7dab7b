package norterex;

import java.util.List;
import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;

/**
 * Labels repository tree nodes: the name, the branch of a ref node, the state of a submodule
 * and, if configured, the refs at its commit.
 */
final class TreeNodeSource implements NodeSource {
    private final TreeConfig config;
    private final BiFunction<Repository, String, List<String>> refsLookup;

    TreeNodeSource(@NotNull TreeConfig config, @NotNull TreeExecutor executor, @NotNull BiFunction<Repository, String, List<String>> refsLookup) {
        this.config = config;
        this.refsLookup = refsLookup;
    }

    @Override
    @NotNull
    public String getLabel(@NotNull TreeNode node) {
        String label = node.getName();
        if (node.getValue() instanceof RefValue ref) {
            label += " [" + ref.getTarget() + "]";
        }
        else if (node.getValue() instanceof StatusNodeValue status) {
            label += " (" + status.state() + (status.active() ? ")" : ", inactive)");
            List<String> refs = config.showRefs() ? refsLookup.apply(new Repository(status.location().getFileSystemPath()), "HEAD") : null;
            if (refs != null && !refs.isEmpty()) {
                label += " " + String.join(", ", refs);
            }
        }
        return label;
    }
}

/*
 * Base for tree entries that stores a node's repository, path, kind, context, optional details and
 * options, all fixed in the constructor and read through final getters. Only primary or secondary
 * kinds get past construction. The parent path is derived from the path once at that point, so
 * later reads need no recomputation.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractTreeNode implements TreeEntry {
    private final Repository repository;
    private final RelativePath path;
    private final RelativePath parentPath;
    private final NodeKind kind;
    private final NodeDetails details;
    private final TreeContext context;
    private final NodeOptions options;

    protected AbstractTreeNode(@NotNull Repository repository, @NotNull RelativePath path, @NotNull NodeKind kind, @NotNull TreeContext context, @Nullable NodeDetails details, @NotNull NodeOptions options) {
        // Construction continues only for primary or secondary kinds; any other kind fails the
        // assertion check before a field is assigned.
        Checks.assertTrue(kind == NodeKind.PRIMARY || kind == NodeKind.SECONDARY);

        this.details = details;
        this.kind = kind;
        this.context = context;
        this.repository = repository;
        this.path = path;
        // Computed once here, so getParentPath returns the same value for the node's lifetime.
        this.parentPath = RelativePaths.getParent(path);
        this.options = options;
    }

    @Override
    public final String toString() {
        // Prints the path followed by the identity suffix the error helper produces for this
        // instance.
        return path.toString() + Errors.identitySuffix(this);
    }

    @Override
    @NotNull
    public final Repository getRepository() {
        return repository;
    }

    @Override
    @NotNull
    public final RelativePath getPath() {
        return path;
    }

    @Override
    @NotNull
    public final RelativePath getParentPath() {
        return parentPath;
    }

    /**
     * May be null, since the constructor accepts null details.
     */
    @Nullable
    public final NodeDetails getDetails() {
        return details;
    }

    @NotNull
    public final NodeKind getKind() {
        return kind;
    }

    @NotNull
    public final TreeContext getContext() {
        return context;
    }

    @NotNull
    public final NodeOptions getOptions() {
        return options;
    }
}

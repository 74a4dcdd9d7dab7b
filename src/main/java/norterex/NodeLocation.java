/*
 * Describes a repository as a chain of parents. Each link keeps its file system path and its path
 * below the chain's top. child extends a chain by a directory name. truncate rebuilds the lower
 * part of a chain so that a chosen link becomes the new top, and the relative paths are recomputed
 * from that top.
 */
package norterex;

import java.nio.file.Path;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A repository in a chain of nested repositories: the top one, or a submodule of its parent.
 */
final class NodeLocation {
    @Nullable
    private final NodeLocation parent;
    private final Path fileSystemPath;
    private final RelativePath relativePath;

    private NodeLocation(@Nullable NodeLocation parent, @NotNull Path fileSystemPath, @NotNull RelativePath relativePath) {
        this.parent = parent;
        this.fileSystemPath = fileSystemPath;
        this.relativePath = relativePath;
    }

    @NotNull
    public static NodeLocation of(@NotNull FileRoot root) {
        return new NodeLocation(null, root.path(), RelativePath.ROOT);
    }

    @NotNull
    public static NodeLocation child(@NotNull NodeLocation parent, @NotNull String name) {
        return new NodeLocation(parent, parent.fileSystemPath.resolve(name), parent.relativePath.resolve(name));
    }

    /**
     * The part of {@code chain} from {@code at} down, with {@code at} as its top.
     */
    @NotNull
    public static NodeLocation truncate(@NotNull NodeLocation chain, @NotNull NodeLocation at) {
        // Requires that at is chain itself or one of its parents. The recursion stops there, and
        // the new top keeps the file system path of at with the root relative path.
        if (chain.equals(at)) {
            return of(new FileRoot(at.fileSystemPath));
        }
        NodeLocation parent = Checks.notNull(chain.parent);
        // As the recursion unwinds, each link's path below its parent is added back onto the
        // truncated parent, so the chain is rebuilt from the top down.
        return child(truncate(parent, at), chain.relativePath.relativize(parent.relativePath).asString());
    }

    @Nullable
    public NodeLocation getParent() {
        return parent;
    }

    @NotNull
    public Path getFileSystemPath() {
        return fileSystemPath;
    }

    /**
     * The path below the chain's top repository.
     */
    @NotNull
    public RelativePath getRelativePath() {
        return relativePath;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof NodeLocation other && fileSystemPath.equals(other.fileSystemPath) && relativePath.equals(other.relativePath) && Objects.equals(parent, other.parent);
    }

    @Override
    public int hashCode() {
        // Only the file system path is hashed; equals compares it too, so equal locations get
        // equal hashes.
        return fileSystemPath.hashCode();
    }

    @Override
    public String toString() {
        // The top shows its directory name, and each submodule adds "!" and its path below its
        // parent.
        return parent == null ? String.valueOf(fileSystemPath.getFileName()) : parent + "!" + relativePath.relativize(parent.relativePath);
    }
}

package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the branch a repository's HEAD is on.
 */
final class RefSource {
    /**
     * The current branch at {@code location}, or null when HEAD is detached or unreadable.
     */
    @Nullable
    public RefValue getRef(@NotNull NodeLocation location) {
        List<String> branch = GitLines.read(location.getFileSystemPath(), "symbolic-ref", "--short", "-q", "HEAD");
        return branch.isEmpty() ? null : new RefValue(location, branch.getFirst());
    }
}

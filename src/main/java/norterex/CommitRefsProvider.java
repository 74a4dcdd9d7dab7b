/*
 * Supplies commit refs for a repository, or null when there are none.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CommitRefsProvider {
    @Nullable
    CommitRefs getCommitRefs(@NotNull Repository repository);
}

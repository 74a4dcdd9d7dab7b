/*
 * A view item for a repository: its info, a model that may be null, whether it is available, and
 * its commit and working tree, each getter taking a boolean flag.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A view item that stands for a repository.
 */
interface RepositoryItem extends ViewItem {
    @Nullable
    Object getModel();

    @NotNull
    Repository getRepositoryInfo();

    boolean isAvailable(boolean onDisk);

    @Nullable
    CommitInfo getCommit(boolean load);

    @NotNull
    Path getWorkingTree(boolean resolve);
}

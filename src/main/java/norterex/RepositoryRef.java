package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * A repository, by the path of its working tree root.
 */
final class RepositoryRef {
    @NotNull private final Path rootPath;

    RepositoryRef(@NotNull Path rootPath) {
        this.rootPath = rootPath;
    }

    @NotNull
    public Path getRootPath() {
        return rootPath;
    }
}

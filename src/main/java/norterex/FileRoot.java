package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * A repository directory on disk, the top of a location chain.
 */
record FileRoot(@NotNull Path path) {
}

package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * A Git repository by its working tree directory.
 */
record Repository(@NotNull Path directory) {
}

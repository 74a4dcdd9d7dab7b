/*
 * Functional contract that turns a path and name into a prepared path, which may fail with
 * IOException.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface PathPreparer {
  @NotNull Path prepare(@NotNull Path path, @NotNull String name) throws IOException;
}

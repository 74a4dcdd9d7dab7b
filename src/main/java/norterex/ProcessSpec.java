package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A program to run for an agent: its command line, directory and environment, and the prompt it is given.
 *
 * @param title a name for the process; empty for none
 */
record ProcessSpec(@NotNull List<String> args, @NotNull Path dir, @NotNull String title, @NotNull String prompt, @NotNull Map<String, String> env) {

  @NotNull Process start() throws IOException {
    final ProcessBuilder builder = new ProcessBuilder(args).directory(dir.toFile());
    builder.environment().putAll(env);
    return builder.start();
  }
}

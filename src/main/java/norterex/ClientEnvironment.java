package norterex;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs the git executable in one repository.
 */
final class ClientEnvironment implements AutoCloseable {
  private final @NotNull Path directory;

  ClientEnvironment(final @NotNull RepositoryLocation root) {
    // Fails here, at construction, rather than at the first command, when the location has no
    // directory.
    this.directory = Objects.requireNonNull(root.getPath(), "repository without a directory");
  }

  /** Runs git with the input on its stdin; returns what it prints, or fails with what it says. */
  @NotNull String git(final @Nullable String input, final @NotNull String... args) throws GitCommandException {
    // This list is both the process command and the text used in every error message.
    final List<String> command = new ArrayList<>(List.of("git"));
    command.addAll(List.of(args));
    try {
      final Process process = new ProcessBuilder(command).directory(directory.toFile()).start();
      // Stdin is closed even without input, so git sees end of input instead of waiting for more.
      try (final OutputStream stdin = process.getOutputStream()) {
        if (input != null) {
          stdin.write(input.getBytes(StandardCharsets.UTF_8));
        }
      }
      // read on another thread: git blocks once a pipe that nobody reads is full
      final CompletableFuture<String> errors = CompletableFuture.supplyAsync(
        () -> process.errorReader(StandardCharsets.UTF_8).lines().collect(Collectors.joining("\n")));
      // Stdout is read to its end before waitFor: waiting first would hang once git fills the
      // stdout pipe.
      final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      final int exitCode = process.waitFor();
      if (exitCode != 0) {
        // Stderr is joined only on failure; on success its thread still drains the pipe.
        throw new GitCommandException(String.join(" ", command) + " failed with exit code " + exitCode + ": " + errors.join().strip());
      }
      return output;
    } catch (IOException ex) {
      // Also reached when git cannot be started at all, since ProcessBuilder.start throws
      // IOException then.
      throw new GitCommandException(String.join(" ", command) + " failed: " + ex.getMessage());
    } catch (InterruptedException ex) {
      // Restores the interrupt flag so callers up the stack still see the interruption.
      Thread.currentThread().interrupt();
      throw new GitCommandException(String.join(" ", command) + " was interrupted.");
    }
  }

  @Override
  public void close() {
    // each command ends with its process: nothing stays open
  }
}

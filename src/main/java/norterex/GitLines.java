package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Runs the git executable in a directory.
 */
final class GitLines {
    private static final Log LOG = LogFactory.getLog("norterex.log.git");

    private GitLines() {
    }

    /**
     * The lines git prints, or none when it fails (not a repository, an unborn HEAD, a missing directory).
     */
    @NotNull
    public static List<String> read(@NotNull Path directory, @NotNull String... args) {
        List<String> command = new ArrayList<>(List.of("git"));
        command.addAll(List.of(args));
        try {
            ProcessBuilder builder = new ProcessBuilder(command).directory(directory.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD);
            // the directory itself must be the repository: an uninitialized submodule must not answer for its parent
            builder.environment().put("GIT_CEILING_DIRECTORIES", String.valueOf(directory.toAbsolutePath().getParent()));
            Process process = builder.start();
            List<String> lines = process.inputReader().lines().toList();
            return process.waitFor() == 0 ? lines : List.of();
        }
        catch (IOException ex) {
            LOG.warn(command + " failed in " + directory + ": " + ex.getMessage());
            return List.of();
        }
        catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return List.of();
        }
    }
}

package norterex;

import java.nio.file.Files;

import org.jetbrains.annotations.NotNull;

final class RefChecks {
    private RefChecks() {
    }

    /**
     * Refs can be read where the repository is checked out (an uninitialized submodule has no .git).
     */
    public static boolean isSupported(@NotNull Repository repository) {
        return Files.exists(repository.directory().resolve(".git"));
    }
}

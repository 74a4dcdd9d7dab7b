package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * Where Codex keeps its sessions: $CODEX_HOME, otherwise ~/.codex.
 */
final class CodexHome {
  private CodexHome() {
  }

  static @NotNull Path dir() {
    final String home = TextValues.trimToNull(System.getenv("CODEX_HOME"));
    return home != null ? Path.of(home) : Path.of(System.getProperty("user.home"), ".codex");
  }
}

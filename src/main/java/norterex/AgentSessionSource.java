/*
 * Declares how an agent supplies its saved settings and sessions: implementers must provide only
 * loadSettings, and default methods fill in the rest. Defaults report no work directory and no
 * support, turn a path into its string, and build a DefaultAgentSession from
 * SessionFactory.create(this, launchRequest) together with the given log. Each default first
 * rejects null arguments through throwNullCheck, so callers get an IllegalArgumentException or
 * IllegalStateException instead of a later NullPointerException.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AgentSessionSource {
  @NotNull Map<String, String> loadSettings(@NotNull AgentContext agent, @NotNull SettingsDefinition definition) throws IOException;

  /**
   * Without an override the agent has no work directory, and null is the answer rather than an
   * error.
   */
  default @Nullable Path getWorkDir(@NotNull AgentContext agent) throws IOException {
    if (agent == null) {
      throwNullCheck(0);
    }

    return null;
  }

  default boolean isSupported(@NotNull AgentContext agent) {
    if (agent == null) {
      throwNullCheck(1);
    }

    return false;
  }

  default @NotNull String toPathString(@NotNull Path path) {
    if (path == null) {
      throwNullCheck(2);
    }

    String result = path.toString();
    if (result == null) {
      throwNullCheck(3);
    }

    return result;
  }

  default @NotNull AgentSession createSession(@NotNull AgentContext agent, @NotNull LaunchRequest launchRequest, @NotNull SessionLog log) throws IOException, ParseException {
    if (agent == null) {
      throwNullCheck(4);
    }

    if (launchRequest == null) {
      throwNullCheck(5);
    }

    if (log == null) {
      throwNullCheck(6);
    }

    // Passes this source to the factory, so an override of any other method here can shape the
    // session it builds.
    return new DefaultAgentSession(SessionFactory.create(this, launchRequest), log);
  }

  // Throws the failure for a violated @NotNull contract; the index tells which check failed.
  private static void throwNullCheck(int index) {
    String message;
    switch (index) {
      case 3:
        message = "@NotNull method must not return null";
        break;
      default:
        message = "Argument %s for @NotNull parameter must not be null";
        break;
    }
    int argCount;
    switch (index) {
      case 3:
        argCount = 0;
        break;
      default:
        argCount = 1;
        break;
    }
    Object[] args = new Object[argCount];
    switch (index) {
      case 3:
        break;
      case 5:
        args[0] = "1";
        break;
      case 6:
        args[0] = "2";
        break;
      default:
        args[0] = "0";
        break;
    }
    // Worked case: index 5 formats "Argument 1 for @NotNull parameter must not be null" as an
    // IllegalArgumentException, while index 3 takes no argument and yields an
    // IllegalStateException.
    String formatted = String.format(message, args);
    RuntimeException exception;
    switch (index) {
      case 3:
        exception = new IllegalStateException(formatted);
        break;
      default:
        exception = new IllegalArgumentException(formatted);
        break;
    }
    throw exception;
  }
}

package norterex;

import org.jetbrains.annotations.NotNull;

final class AgentErrors {
  private AgentErrors() {
  }

  /** The error's message for the user; its kind where it has none. */
  static @NotNull String describe(final @NotNull Throwable error) {
    final String message = error.getMessage();
    return message != null && !message.isBlank() ? message : error.getClass().getSimpleName();
  }
}

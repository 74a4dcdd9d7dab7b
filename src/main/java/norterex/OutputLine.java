package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * One line that an agent's process wrote, and the stream it came on.
 */
record OutputLine(@NotNull StreamKind stream, @NotNull String text) {
}

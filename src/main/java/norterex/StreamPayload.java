package norterex;

import org.jetbrains.annotations.NotNull;

/** Output on a process stream, named "stdout" or "stderr". */
record StreamPayload(@NotNull String name) {
}

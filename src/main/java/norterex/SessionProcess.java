package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * What a {@link DefaultAgentSession} runs: the program's description, and how it is started.
 */
record SessionProcess(@NotNull ProcessSpec spec, @NotNull ProcessStarter starter) {
}

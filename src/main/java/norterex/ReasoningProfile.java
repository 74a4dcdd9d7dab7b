package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A named set of options an agent offers.
 */
record ReasoningProfile(@NotNull String id, @NotNull String label, @NotNull AgentOptions options) {
}

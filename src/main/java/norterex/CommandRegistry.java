package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Takes the commands an agent part offers, each under its key with its label.
 */
interface CommandRegistry {
  void add(@NotNull AgentKey key, @NotNull String label);
}

package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Takes the tool entries an agent part offers, each under its key with its label.
 */
interface ToolRegistry {
  void add(@NotNull AgentKey key, @NotNull String label);
}

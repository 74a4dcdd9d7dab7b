/*
 * Receives each run change the registry publishes, one call per change.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
interface AgentRunChangeListener {
  void handleChange(@NotNull AgentRunChange change);
}

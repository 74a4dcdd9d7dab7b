package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * An agent the panel offers to run, with the label it shows.
 */
record AgentChoice(@NotNull AgentId agentId, @NotNull String label) {
}

package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The agent settings a run's Git notes record: the client that writes them.
 */
record AgentSettings(@NotNull String client) {
}

/*
 * Holds the agent registry, which AgentService reaches through the application context's getAi().
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The application's AI coding agents.
 */
final class AiServices {
    @NotNull private final AgentRegistry agentRegistry;

    AiServices(@NotNull AgentRegistry agentRegistry) {
        this.agentRegistry = agentRegistry;
    }

    @NotNull
    public AgentRegistry getAgentRegistry() {
        return agentRegistry;
    }
}

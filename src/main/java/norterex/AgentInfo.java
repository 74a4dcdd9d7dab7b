package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The agent of a panel session and what its prompts menu offers besides the saved prompts.
 *
 * @param clearsInputOnFinish whether the prompt field empties when a run ends
 * @param promptFiles         prompt texts the agent reads from files
 * @param commands            prompts the agent understands as commands
 */
record AgentInfo(@NotNull AgentId agentId, boolean clearsInputOnFinish, @NotNull List<String> promptFiles,
        @NotNull List<String> commands) {
    @NotNull
    public AgentId getAgentId() {
        return agentId;
    }

    @NotNull
    public List<String> getPromptFiles() {
        return promptFiles;
    }

    @NotNull
    public List<String> getCommands() {
        return commands;
    }
}

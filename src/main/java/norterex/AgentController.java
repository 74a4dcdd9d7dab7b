package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Drives the agent runs of panel sessions. Changes the panel makes are published at once on the UI thread,
 * output of a running agent as it arrives, also on the UI thread.
 */
interface AgentController {
    @NotNull
    AgentPanelSession createEmptySession();

    void setActive(@NotNull AgentPanelSession session, boolean active);

    void refresh(@NotNull AgentPanelSession session);

    void reload(@NotNull AgentPanelSession session, @NotNull AgentSessionStore store);

    void selectAgent(@NotNull AgentPanelSession session, @NotNull AgentChoice choice);

    void setOptions(@NotNull AgentPanelSession session, @NotNull AgentOptions options);

    void editPrompts(@NotNull AgentPanelSession session);

    void applyTemplate(@NotNull AgentPanelSession session, @NotNull PromptTemplate template);

    void applyPrompt(@NotNull AgentPanelSession session, @NotNull String prompt);

    void setInput(@NotNull AgentPanelSession session, @NotNull String input);

    void start(@NotNull AgentPanelSession session, @NotNull AgentSessionStore store);

    void resume(@NotNull AgentPanelSession session, @NotNull AgentSessionStore store);

    void stop(@NotNull AgentPanelSession session);
}

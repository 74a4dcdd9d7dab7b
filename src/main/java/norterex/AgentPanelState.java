/*
 * Derives what the agent panel shows from one immutable record: which buttons appear and whether
 * they are enabled, the input hint, whether input and the prompts menu are on, and a status text.
 * The mode and the resumable flag decide which buttons appear. canSend, which needs an agent and
 * non-blank request text, enables the start, resume and steer buttons. withVoiceState copies the
 * record with only the voice state replaced.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the agent panel shows of its session: the agent, the request being typed, whether a run is going on
 * and so which buttons are offered.
 *
 * @param resumable whether the finished conversation can go on in another run
 */
record AgentPanelState(@NotNull String sessionId, @Nullable AgentInfo agentInfo,
        @NotNull List<AgentChoice> agentChoices, @NotNull PromptRequest request, @NotNull Mode mode,
        boolean resumable, @Nullable HistoryEntry historyEntry, @NotNull String voiceState) {

    enum Mode {
        NEW, RUNNING, FINISHED
    }

    @NotNull
    public AgentPanelState withVoiceState(@NotNull String state) {
        return new AgentPanelState(sessionId, agentInfo, agentChoices, request, mode, resumable, historyEntry, state);
    }

    @NotNull
    public String getSessionId() {
        return sessionId;
    }

    @Nullable
    public AgentInfo getAgentInfo() {
        return agentInfo;
    }

    @NotNull
    public List<AgentChoice> getAgentChoices() {
        return agentChoices;
    }

    @NotNull
    public PromptRequest getRequest() {
        return request;
    }

    @NotNull
    public Mode getMode() {
        return mode;
    }

    @Nullable
    public HistoryEntry getHistoryEntry() {
        return historyEntry;
    }

    public boolean isFinished() {
        return mode == Mode.FINISHED;
    }

    @NotNull
    public ButtonState getStartState() {
        // When not running, exactly one of start and resume shows. NEW always shows start, and
        // FINISHED shows start only when the conversation is not resumable.
        return mode != Mode.RUNNING && !isResumeOffered() ? new ButtonState(true, canSend()) : ButtonState.HIDDEN;
    }

    @NotNull
    public ButtonState getResumeState() {
        return isResumeOffered() ? new ButtonState(true, canSend()) : ButtonState.HIDDEN;
    }

    @NotNull
    public ButtonState getSteerState() {
        // Steer and stop appear together, only while running. Stop is then always enabled, while
        // steer also needs sendable text.
        return mode == Mode.RUNNING ? new ButtonState(true, canSend()) : ButtonState.HIDDEN;
    }

    @NotNull
    public ButtonState getStopState() {
        return mode == Mode.RUNNING ? new ButtonState(true, true) : ButtonState.HIDDEN;
    }

    public boolean isInputEnabled() {
        return agentInfo != null;
    }

    @NotNull
    public String getInputHint() {
        return switch (mode) {
            case NEW -> "Describe the task and press Enter to start the agent";
            case RUNNING -> "Press Enter to send this to the running agent";
            // The resumable flag matters only in FINISHED; the other modes have one fixed hint
            // each.
            case FINISHED -> resumable ? "Press Enter to continue the conversation" : "Press Enter to start again";
        };
    }

    public boolean isPromptsEnabled() {
        return agentInfo != null && mode != Mode.RUNNING;
    }

    @Nullable
    public String getStatusText() {
        return agentInfo == null ? "No agent is available." : null;
    }

    /** Voice input needs no settings of the session. */
    @Nullable
    public Object getVoiceConfig() {
        return null;
    }

    @Nullable
    public Object getVoiceContext() {
        return null;
    }

    private boolean isResumeOffered() {
        return mode == Mode.FINISHED && resumable;
    }

    private boolean canSend() {
        // Example: with an agent and request text "  ", this gives false because blank text is not
        // sent; with "fix" it gives true.
        return agentInfo != null && !request.text().isBlank();
    }
}

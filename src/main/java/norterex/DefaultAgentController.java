/*
 * Each UI call looks up the session's Work, updates it, and then refresh builds a SessionSnapshot
 * from that Work and publishes it to the session. begin starts a conversation through the runner
 * and registers a listener that posts onChanged to the display thread. onChanged re-reads the
 * conversation's records and detects when a run has finished. Whether a session is running is
 * never stored; it is read from the outcome of the last run in the records.
 */
package norterex;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import com.syntevo.q.core.prop.BooleanProperty;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs the agent conversations of panel sessions through the {@link AgentRunner}. Each session has one
 * conversation at a time: Start begins a new one, Resume continues its agent thread, Steer and Stop reach its
 * running agent.
 */
final class DefaultAgentController implements AgentController {
    /**
     * Read each time a running conversation finishes, to decide whether to beep.
     */
    private static final BooleanProperty BEEP_ON_FINISH = new BeepOnFinishSetting();

    @NotNull private final AgentRunner runner;
    @NotNull private final AgentRegistry registry;
    @NotNull private final List<PromptTemplate> prompts;
    /**
     * Keys are held weakly, so a Work disappears once its session is no longer reachable. Only
     * sessions made by createEmptySession have an entry here.
     */
    @NotNull private final Map<AgentPanelSession, Work> sessions = new WeakHashMap<>();
    /**
     * Only grows, so ids run session-1, session-2 and so on.
     */
    private int sessionCount;

    /** What a session is working on; touched on the UI thread only. */
    private static final class Work {
        @NotNull final String id;
        @Nullable AgentContext agent;
        /**
         * All options are null until useAgent replaces them with the agent's configuration.
         */
        @NotNull AgentOptions options = new AgentOptions(null, null, null, null);
        @NotNull String text = "";
        @Nullable AgentSessionStore store;
        @Nullable AgentConversation conversation;
        /**
         * The latest records read from the conversation. isRunning and snapshot derive their state
         * from this field.
         */
        @Nullable ConversationData data;
        /**
         * Kept for the history entry that snapshot builds.
         */
        @Nullable String firstPrompt;

        Work(@NotNull String id) {
            this.id = id;
        }
    }

    /** @param prompts the saved prompts the prompts menu offers */
    DefaultAgentController(@NotNull AgentRunner runner, @NotNull List<PromptTemplate> prompts) {
        this.runner = runner;
        this.registry = runner.getAgents();
        this.prompts = prompts;
    }

    @NotNull
    @Override
    public AgentPanelSession createEmptySession() {
        // Pre-increment, so the first session gets "session-1".
        Work work = new Work("session-" + ++sessionCount);
        List<AgentContext> agents = registry.getAgents();
        // The first registered agent is the default. With no agents, agent stays null and begin
        // does nothing.
        if (!agents.isEmpty())
            useAgent(work, agents.getFirst());
        AgentPanelSession session = new AgentPanelSession(snapshot(work), this::steer);
        sessions.put(session, work);
        return session;
    }

    @Override
    public void setActive(@NotNull AgentPanelSession session, boolean active) {
        // Deactivating changes nothing.
        if (active)
            refresh(session);
    }

    @Override
    public void refresh(@NotNull AgentPanelSession session) {
        session.publish(snapshot(work(session)));
    }

    /** Ties the session to the store and reads its conversation's records again. */
    @Override
    public void reload(@NotNull AgentPanelSession session, @NotNull AgentSessionStore store) {
        Work work = work(session);
        work.store = store;
        if (work.conversation != null)
            work.data = work.conversation.getConversation();
        refresh(session);
    }

    @Override
    public void selectAgent(@NotNull AgentPanelSession session, @NotNull AgentChoice choice) {
        Work work = work(session);
        AgentContext agent = registry.findAgent(choice.agentId().key());
        // An unknown agent, or a switch while a run is going, is ignored.
        if (agent == null || isRunning(work))
            return;

        useAgent(work, agent);
        // A conversation of another agent is dropped, so Resume cannot continue it with the new
        // agent. Re-selecting the same agent keeps it.
        if (work.conversation != null && work.conversation.getAgent() != agent) {
            work.conversation = null;
            work.data = null;
        }
        refresh(session);
    }

    @Override
    public void setOptions(@NotNull AgentPanelSession session, @NotNull AgentOptions options) {
        // The options are replaced as a whole, not merged.
        work(session).options = options;
        refresh(session);
    }

    @Override
    public void editPrompts(@NotNull AgentPanelSession session) {
        PromptEditor.open(prompts);
    }

    @Override
    public void applyTemplate(@NotNull AgentPanelSession session, @NotNull PromptTemplate template) {
        // Starts from the template's prompt, not the typed input. begin clears that input once it
        // starts.
        begin(session, template.prompt());
    }

    @Override
    public void applyPrompt(@NotNull AgentPanelSession session, @NotNull String prompt) {
        begin(session, prompt);
    }

    @Override
    public void setInput(@NotNull AgentPanelSession session, @NotNull String input) {
        work(session).text = input;
        refresh(session);
    }

    @Override
    public void start(@NotNull AgentPanelSession session, @NotNull AgentSessionStore store) {
        // The store must be set first, because begin does nothing without one.
        work(session).store = store;
        begin(session, work(session).text);
    }

    @Override
    public void resume(@NotNull AgentPanelSession session, @NotNull AgentSessionStore store) {
        Work work = work(session);
        AgentConversation conversation = work.conversation;
        // Resume needs an existing conversation that is not running and non-blank input.
        if (conversation == null || isRunning(work) || work.text.isBlank())
            return;

        conversation.resume(work.text, work.options);
        work.text = "";
        // Re-read so the published snapshot includes whatever the resumed conversation now
        // reports.
        work.data = conversation.getConversation();
        refresh(session);
    }

    @Override
    public void stop(@NotNull AgentPanelSession session) {
        AgentConversation conversation = work(session).conversation;
        if (conversation != null)
            conversation.stop();
    }

    private void steer(@NotNull AgentPanelSession session) {
        Work work = work(session);
        // Steering only reaches a run that is in progress.
        if (work.conversation == null || !isRunning(work) || work.text.isBlank())
            return;

        try {
            work.conversation.steer(work.text);
            // The input is cleared only when steering succeeds. After an IOException the text
            // stays, and the session is still refreshed.
            work.text = "";
        } catch (IOException ex) {
            // the run ended meanwhile; its record tells how
        }
        refresh(session);
    }

    /** Starts a new conversation with the prompt in the session's repository. */
    private void begin(@NotNull AgentPanelSession session, @NotNull String prompt) {
        Work work = work(session);
        // Without an agent, a store or a prompt, or while a run is going, nothing starts.
        if (work.agent == null || work.store == null || prompt.isBlank() || isRunning(work))
            return;

        AgentConversation conversation = runner.start(work.agent, work.store.repositoryRoot(), prompt, work.options);
        work.conversation = conversation;
        work.firstPrompt = prompt;
        work.text = "";
        // The listener posts to this display with asyncExec, so onChanged runs on the UI thread
        // whichever thread the listener fires on.
        Display display = Display.getCurrent();
        // weakly: the session's work holds the conversation, and a discarded session must leave the map
        WeakReference<AgentPanelSession> sessionRef = new WeakReference<>(session);
        conversation.addListener(() -> {
            AgentPanelSession changed = sessionRef.get();
            if (changed != null && !display.isDisposed())
                display.asyncExec(() -> onChanged(changed, conversation));
        });
        // Called once straight away, so the new run's records are shown without waiting for the
        // first event.
        onChanged(session, conversation);
    }

    private void onChanged(@NotNull AgentPanelSession session, @NotNull AgentConversation conversation) {
        Work work = work(session);
        // Events from a conversation that has since been replaced or dropped are ignored.
        if (work.conversation != conversation)
            return;

        // Taken before data is re-read. A change from running to not running (for example, the
        // last run's outcome goes from running to finished) clears the input and may beep.
        boolean wasRunning = isRunning(work);
        work.data = conversation.getConversation();
        if (wasRunning && !isRunning(work)) {
            work.text = "";
            if (BEEP_ON_FINISH.getValue())
                Display.getCurrent().beep();
        }
        refresh(session);
    }

    private void useAgent(@NotNull Work work, @NotNull AgentContext agent) {
        work.agent = agent;
        // Choosing an agent resets the options to that agent's configuration.
        work.options = registry.getConfig(agent);
    }

    @NotNull
    private Work work(@NotNull AgentPanelSession session) {
        return sessions.get(session);
    }

    private static boolean isRunning(@NotNull Work work) {
        // True only if there are records, they contain a run, and the last run's outcome is
        // running.
        return work.data != null && !work.data.runs().isEmpty() && work.data.runs().getLast().outcome().isRunning();
    }

    @NotNull
    private SessionSnapshot snapshot(@NotNull Work work) {
        // Without an agent there is no info, so no history entry is built below.
        AgentInfo info = work.agent != null ? new AgentInfo(new AgentId(work.agent.agentId()), true, List.of(), List.of())
                : null;
        List<AgentChoice> choices = registry.getAgents().stream()
                .map(agent -> new AgentChoice(new AgentId(agent.agentId()), registry.getAgentName(agent))).toList();
        ConversationData data = work.data;
        List<AgentRun> runs = data != null ? data.runs() : List.of();
        // NEW without runs; otherwise RUNNING or FINISHED by the last run's outcome.
        AgentPanelState.Mode mode = runs.isEmpty() ? AgentPanelState.Mode.NEW
                : isRunning(work) ? AgentPanelState.Mode.RUNNING : AgentPanelState.Mode.FINISHED;
        HistoryEntry entry = null;
        if (mode != AgentPanelState.Mode.NEW && info != null) {
            AgentRun last = runs.getLast();
            // Uses the first prompt, the last run's summary and outcome, the first run's start and
            // the run count.
            entry = new HistoryEntry(info.agentId(), work.firstPrompt, last.terminalSummary(), runs.getFirst().startedAt(),
                    runs.size(), last.outcome());
        }
        // Resuming needs a session id from the last run.
        boolean resumable = !runs.isEmpty() && runs.getLast().sessionId() != null;
        AgentPanelState state = new AgentPanelState(work.id, info, choices, new PromptRequest(work.text, work.options),
                mode, resumable, entry, "");
        // The prompts are copied into the snapshot, and the conversation id is null when there are
        // no records.
        return new SessionSnapshot(state, List.copyOf(prompts), data, data != null ? data.id() : null);
    }
}

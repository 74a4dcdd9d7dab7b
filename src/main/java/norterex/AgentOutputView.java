/*
 * Builds and drives an SWT agent panel. A card panel shows either a centered status label or a
 * SWT.VERTICAL split of a read-only styled-text transcript and a controls area with the agent
 * selector, summary, prompts menu, mic indicator, input box and Start/Resume/Steer/Stop buttons.
 * The bound AgentPanelSession is observed through subscribe: each snapshot updates the controls
 * through applyAgentState, and when the conversation changes the fold model is rebuilt and
 * diff-applied to the output text and styles. Header lines fold by click, arrow keys, Enter or
 * Space, and a 200 ms display timer cycles a spinner while any area is in progress. Input edits
 * flow back to the controller unless suppressSync is set, and resetState clears everything tied to
 * the previous session before a new one is bound.
 */
package norterex;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.ACC;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Caret;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Agent panel: a card that shows either a status label or the split view
 * of the conversation output and the session controls.
 */
public final class AgentOutputView {
    @NotNull private final AppContext context;
    @NotNull private final AgentSessionStore sessionStore;
    /**
     * Preference key prefix for the sash weights; when null the split always starts at 3:2 and
     * resizes are never saved.
     */
    @Nullable private final String weightKeyPrefix;
    @NotNull private final Composite parent;
    /**
     * Held in a field so disposeView can remove this exact listener instance from parent.
     */
    @NotNull private final Listener hideListener;

    /**
     * Top-level card: either statusPane or splitter is visible, and isStatusShowing tells them
     * apart by comparing against statusPane.
     */
    @NotNull private final CardPanel cardPanel;
    @NotNull private final SashPanel splitter;
    @NotNull private final Composite statusPane;
    /**
     * Card host for controlsPane; isViewDisposed treats disposal of this host or outputHost as the
     * whole view being gone.
     */
    @NotNull private final CardPanel mainHost;
    @NotNull private final CardPanel outputHost;
    @NotNull private final Label statusLabel;
    @NotNull private final Composite controlsPane;
    @NotNull private final TextLabel summaryText;
    @NotNull private final InputBox inputBox;
    @NotNull private final UiAction startAction;
    @NotNull private final UiAction resumeAction;
    @NotNull private final UiAction steerAction;
    @NotNull private final UiAction stopAction;
    @NotNull private final MicIndicator micIndicator;
    @NotNull private final VoiceInput voiceInput;
    @NotNull private final AgentSelector agentSelector;
    @NotNull private final DropDownButton promptsMenu;
    @NotNull private final Button startButton;
    @NotNull private final Button resumeButton;
    @NotNull private final Button steerButton;
    @NotNull private final Button stopButton;
    /**
     * Package-visible read-only output whose content mirrors renderedOutput; copying and line
     * lookups go through renderedOutput, not the widget text.
     */
    @NotNull final StyledText outputText;
    /**
     * The widget's own caret, saved so updateCaretAndHighlight can detach it with setCaret(null)
     * and attach it again later.
     */
    @NotNull private final Caret caret;
    /**
     * Display-wide KeyDown filter for the run shortcut, kept so the same instance can be removed
     * in removeDisplayFilter.
     */
    @NotNull private final Listener displayFilter;
    /**
     * One stable Runnable for timerExec, so stopAnimation can cancel a pending tick by passing the
     * same instance with a delay of -1.
     */
    @NotNull private final Runnable animationTick;

    @NotNull private final AgentController agentController;
    /**
     * Never null: resetState swaps in an empty session from the controller instead of clearing the
     * field.
     */
    @NotNull AgentPanelSession currentSession;
    /**
     * Unsubscribe handle returned by subscribe; run and cleared in resetState so the old session
     * stops calling back.
     */
    @Nullable private Runnable sessionSubscription;
    /**
     * Last state applied, already merged with the voice state; null before the first apply and
     * after a reset, which makes the next apply count as a session change.
     */
    @Nullable private AgentPanelState currentState;
    /**
     * Display that displayFilter was added to; a non-null value means the filter is installed.
     */
    @Nullable private Display display;
    @Nullable private String linkUnderCursor;
    @Nullable private Font outputFont;
    @Nullable private TextHandler outputHandler;
    @Nullable private SessionFilter sessionFilter;
    /**
     * Compared by identity in the subscription, so a new conversation object triggers a re-render
     * even if its contents are equal.
     */
    @Nullable private ConversationData lastConversation;
    @Nullable private String lastConversationId;
    /**
     * Fold model built from the conversation; null until the first conversation arrives, which
     * marks the next render as the initial load.
     */
    @Nullable private AgentTranscript rendering;
    /**
     * Text, styles and per-line header items currently applied to outputText; applyRendering diffs
     * new output against this value.
     */
    @NotNull private RenderedOutput renderedOutput = RenderedOutput.empty();
    @NotNull private List prompts = List.of();
    /**
     * Id of the header line under the caret that is painted highlighted; null when unfocused, when
     * text is selected or when the caret is not on a header line.
     */
    @Nullable private String highlightedRunId;
    private boolean focused;
    /**
     * Package-visible; reset on every mouse down and set to true only when that mouse down toggled
     * a fold.
     */
    boolean togglePending;
    /**
     * Spinner frame in the range 0 to 3, baked into the rendered text by buildRenderedOutput.
     */
    private int spinnerFrame;
    /**
     * True while a spinner tick is scheduled, so startAnimation never queues a second timer.
     */
    private boolean animating;
    /**
     * True while runSilently code updates widgets, so onInputChanged does not push those
     * programmatic edits back to the controller.
     */
    private boolean suppressSync;

    /**
     * Creates the full widget tree under parent, wires listeners and the display key filter, and
     * finishes with an empty inactive session with the status card showing.
     */
    public AgentOutputView(@NotNull AppContext context,
            @NotNull Supplier contextSupplier, @NotNull Composite parent,
            @NotNull ProgressListener progressListener, @Nullable String weightKeyPrefix,
            @NotNull Consumer onAction, @NotNull AgentController agentController,
            @NotNull AgentSessionStore sessionStore) {
        this.context = context;
        this.agentController = agentController;
        // Gives the view a non-null session before any widget callback created below can read it.
        this.currentSession = agentController.createEmptySession();
        this.sessionStore = sessionStore;
        this.weightKeyPrefix = weightKeyPrefix;
        this.parent = parent;

        this.cardPanel = new CardPanel(parent);
        this.statusPane = wrapInComposite(cardPanel);
        this.statusLabel = createStatusLabel(statusPane);
        // outputHost is created before mainHost, so weight index 0 belongs to the output and index
        // 1 to the controls, which loadSashWeights and saveSashWeights both rely on.
        this.splitter = new SashPanel(cardPanel, SWT.VERTICAL);
        this.outputHost = new CardPanel(splitter);
        this.mainHost = new CardPanel(splitter);
        this.controlsPane = WidgetFactory.createComposite(mainHost);
        this.summaryText = new TextLabel(controlsPane);
        summaryText.setFont(FontRegistry.getFonts().getDialogFont());

        // Typing goes to onInputChanged, the second callback refreshes the session and the third
        // runs the default action.
        this.inputBox = new InputBox(controlsPane, this::onInputChanged, this::refreshSession,
                this::runDefaultAction);
        LayoutUtil.setPreferredSize(inputBox.getControl(), new Point(300, 100));
        // Hiding either the card panel or the parent refreshes the session; only the parent
        // listener needs removing in disposeView, since this one goes away with cardPanel.
        cardPanel.addListener(SWT.Hide, event -> refreshSession());
        this.hideListener = event -> refreshSession();
        parent.addListener(SWT.Hide, hideListener);
        this.micIndicator = new MicIndicator(controlsPane, "Mic");
        // Dictated text is inserted into the input box, and showCurrentState re-applies the
        // session state so the merged voice state reaches the controls.
        this.voiceInput = new VoiceInput(context, contextSupplier, progressListener, mainHost,
                micIndicator, inputBox::insertText, this::showCurrentState, this::getRunLabel,
                this::isViewDisposed);
        this.agentSelector = new AgentSelector(controlsPane,
                new AgentSelectorModel(this, Messages.get("Custom"), context, progressListener));
        this.promptsMenu = new DropDownButton("Prompts");
        Button promptsButton = promptsMenu.createButton(controlsPane);
        // The filler runs whenever the menu is filled, so it reads the session state and prompts
        // current at that moment; picks pass true, which focuses the input afterwards.
        promptsMenu.setMenuFiller(item -> PromptsMenu.fill(item, currentSession.getState(), prompts,
                run -> applyRun(run, true),
                prompt -> applyPrompt(prompt, true),
                () -> agentController.editPrompts(currentSession)));

        Composite buttonBar = WidgetFactory.createComposite(controlsPane);
        this.startAction = new StartAction(this, "Start", agentController, sessionStore);
        this.resumeAction = new ResumeAction(this, "Resume", agentController, sessionStore);
        this.steerAction = new SteerAction(this, "Steer");
        this.stopAction = new StopAction(this, "Stop", agentController);
        this.startButton = ActionButtons.create(startAction, buttonBar);
        this.resumeButton = ActionButtons.create(resumeAction, buttonBar);
        this.steerButton = ActionButtons.create(steerAction, buttonBar);
        this.stopButton = ActionButtons.create(stopAction, buttonBar);
        // The button bar's bottom margin copies the Start button's own bottom margin.
        LayoutUtil.setMargins(buttonBar, new Margins(0, 0, 0, LayoutUtil.getMargins(startButton).bottom));
        // The four buttons are stacked in a single column, one row each.
        GridBuilder buttonLayout = GridBuilder.create(buttonBar, true);
        int buttonColumn = buttonLayout.addColumn();
        buttonLayout.place(startButton, buttonColumn, buttonLayout.addRow());
        buttonLayout.place(resumeButton, buttonColumn, buttonLayout.addRow());
        buttonLayout.place(steerButton, buttonColumn, buttonLayout.addRow());
        buttonLayout.place(stopButton, buttonColumn, buttonLayout.addRow());

        // Controls row: selector, centered summary, prompts, mic, then a filler that pushes the
        // button bar to the far end.
        RowBuilder controlsLayout = RowBuilder.create(controlsPane);
        controlsLayout.add(agentSelector.getControl());
        controlsLayout.addGap();
        controlsLayout.addAligned(summaryText, Alignment.CENTER);
        controlsLayout.addGap();
        controlsLayout.add(promptsButton);
        controlsLayout.addGap();
        controlsLayout.add(micIndicator.getControl());
        controlsLayout.addFiller();
        controlsLayout.add(buttonBar);

        // Three rows (fill, spacer, plain) and two content columns with a gap between; the
        // controls row and the input box are placed with the same span arguments, the input box in
        // the fill column.
        GridBuilder paneLayout = GridBuilder.create(controlsPane, true);
        paneLayout.addFillRow();
        paneLayout.addSpacerRow();
        paneLayout.addRow();
        paneLayout.placeSpanning(controlsLayout.getComposite(), paneLayout.addColumn(),
                0, 1, 3);
        paneLayout.addGapColumn();
        paneLayout.placeSpanning(inputBox.getControl(), paneLayout.addFillColumn(),
                0, 1, 3);

        mainHost.showCard(controlsPane);
        Composite outputComposite = WidgetFactory.createComposite(outputHost);
        // Same preference key that the context menu's wrap toggle writes.
        boolean wordWrap = context.getPreferences().getBoolean("ai.agent.output.wordWrap", false);
        this.outputText = WidgetFactory.createStyledText(outputComposite,
                SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY);
        outputText.setFont(FontRegistry.getFonts().getTextFont());
        updateColors();
        this.caret = outputText.getCaret();
        outputText.setWordWrap(wordWrap);
        // Must come after setFont above, because createBoldFont copies the current font's name and
        // height.
        this.outputFont = createBoldFont(outputText);
        outputText.addListener(SWT.MenuDetect, this::handleMenuDetect);
        // Context menu items come from populateContextMenu, which uses the link captured by
        // handleMenuDetect for that menu.
        CommitLinkHandler linkHandler = new CommitLinkHandler(onAction,
                (Consumer<MenuBuilder>) this::populateContextMenu);
        this.outputHandler = new OutputTextHandler(this, outputText, linkHandler, linkHandler);
        outputHandler.install(outputText);
        Accessibility.setName("Agent Output", outputText);
        outputText.getAccessible().addAccessibleControlListener(new OutputAccessibleListener(this));
        outputText.addListener(SWT.Paint, this::handlePaint);
        outputText.addListener(SWT.MouseDown, this::handleMouseDown);
        outputText.addListener(SWT.KeyDown, this::handleKeyDown);
        outputText.addListener(ST.VerifyKey, this::handleVerifyKey);
        outputText.addListener(ST.CaretMoved, this::handleCaretMoved);
        outputText.addListener(SWT.FocusIn, this::handleFocusIn);
        outputText.addListener(SWT.FocusOut, this::handleFocusOut);
        // Releases the caret, bold font and handler reference with the text; disposeFont and
        // disposeOutputHandler null their fields, so the later calls from disposeView do nothing
        // twice.
        outputText.addListener(SWT.Dispose, event -> {
            caret.dispose();
            disposeFont();
            outputHandler = null;
        });
        LayoutUtil.setPreferredSize(outputText, new Point(700, 360));
        FillBuilder.create(outputComposite).fill(outputText);
        outputHost.showCard(outputComposite);
        // Weights are set before the resize listener exists; from then on every resize of the
        // controls card writes the current weights back.
        loadSashWeights();
        mainHost.addListener(SWT.Resize, event -> saveSashWeights());
        cardPanel.showCard(splitter);
        // The filter is added once here and stays until disposeView, regardless of which card
        // shows.
        this.displayFilter = this::handleRunShortcut;
        this.animationTick = this::advanceSpinner;
        addDisplayFilter(cardPanel.getDisplay());
        // Runs a reset against the empty session and subscribes; showStatus(true) then replaces
        // the splitter shown just above with the status card.
        setActive(false);
        showStatus(true);
    }

    @NotNull
    public Control getCardPanel() {
        return cardPanel;
    }

    @NotNull
    public AgentPanelSession getCurrentSession() {
        return currentSession;
    }

    /**
     * Only the selector, prompts menu, mic and the four buttons receive the state; the input box
     * and output are left as they are.
     */
    public void applyState(@NotNull WidgetState state) {
        agentSelector.applyState(state);
        promptsMenu.applyState(state);
        micIndicator.applyState(state);
        state.apply(startButton);
        state.apply(resumeButton);
        state.apply(steerButton);
        state.apply(stopButton);
    }

    /**
     * Order matters: the parent listener is removed while the parent may still fire, resetState
     * unsubscribes and stops the timer before widgets go, and cardPanel is disposed last with all
     * its children.
     */
    public void disposeView() {
        if (!parent.isDisposed())
            parent.removeListener(SWT.Hide, hideListener);
        resetState();
        voiceInput.dispose();
        removeDisplayFilter();
        disposeOutputHandler();
        disposeFont();
        if (!cardPanel.isDisposed())
            cardPanel.dispose();
    }

    /**
     * resetState replaces the session and filter with empty ones, so both are saved first and
     * restored, clearing view state while keeping the bound session; the controller is told about
     * the change before resubscribing.
     */
    public void setActive(boolean active) {
        AgentPanelSession session = currentSession;
        SessionFilter filter = sessionFilter;
        resetState();
        currentSession = session;
        sessionFilter = filter;
        agentController.setActive(currentSession, active);
        subscribeToSession();
    }

    /**
     * Binding the same session with an equal filter returns early, so repeated calls do not clear
     * the output.
     */
    public void setSession(@NotNull AgentPanelSession session,
            @Nullable SessionFilter filter) {
        if (currentSession == session && Objects.equals(sessionFilter, filter))
            return;

        resetState();
        currentSession = session;
        sessionFilter = filter;
        subscribeToSession();
    }

    public boolean isStatusShowing() {
        return cardPanel.getVisibleCard() == statusPane;
    }

    /**
     * Card switch happens with redraw off on the card panel and always turned back on, even if
     * showCard throws.
     */
    public void showStatus(boolean show) {
        runWithoutRedraw(() -> cardPanel.showCard(show ? statusPane : splitter));
    }

    public void submitInput() {
        if (!isViewDisposed())
            inputBox.submit();
    }

    /**
     * Moves the caret to the end and scrolls to the bottom, as on an initial render, before taking
     * focus.
     */
    public void focusOutput() {
        if (isViewDisposed())
            return;

        setRenderedText(renderedOutput);
        outputText.setFocus();
    }

    public void refreshSession() {
        if (isViewDisposed())
            return;

        agentController.refresh(currentSession);
    }

    /**
     * The outgoing session is refreshed first, then unsubscribed before it is replaced, so no late
     * snapshot from it reaches the new state.
     */
    private void resetState() {
        refreshSession();
        if (sessionSubscription != null) {
            sessionSubscription.run();
            sessionSubscription = null;
        }
        stopAnimation();
        spinnerFrame = 0;
        linkUnderCursor = null;
        voiceInput.reset();
        currentSession = agentController.createEmptySession();
        sessionFilter = null;
        currentState = null;
        lastConversation = null;
        prompts = List.of();
        rendering = null;
        renderedOutput = RenderedOutput.empty();

        // The text may already be gone while the view is being disposed, so the widget-touching
        // steps are skipped then.
        if (!outputText.isDisposed()) {
            outputText.setText("");
            outputText.setStyleRanges(new StyleRange[0]);
            updateEnabledState();
            updateCaretAndHighlight();
        }
    }

    /**
     * Re-applies the session's current state, which merges in the latest voice state, without
     * echoing input edits.
     */
    private void showCurrentState() {
        runSilently(() -> applyAgentState(currentSession.getState()));
    }

    /**
     * The session is captured so callbacks arriving after a rebind or disposal are ignored.
     */
    private void subscribeToSession() {
        AgentPanelSession session = currentSession;
        sessionSubscription = session.subscribe(snapshot -> {
            if (currentSession != session || isViewDisposed())
                return;

            runSilently(() -> {
                AgentInfo newTabInfo = snapshot.getState().getAgentInfo();
                AgentInfo currentTabInfo =
                        currentState != null ? currentState.getAgentInfo() : null;
                // Voice input is told when an agent first appears or when the agent id differs
                // from the last applied one.
                if (newTabInfo != null &&
                        (currentTabInfo == null || !currentTabInfo.getAgentId().equals(newTabInfo.getAgentId())))
                    voiceInput.onAgentChanged();
                prompts = snapshot.getPrompts();

                // The comparison uses the voice-merged state, so a change only in voice state
                // still triggers a full apply.
                if (!snapshot.getState().withVoiceState(voiceInput.getVoiceState()).equals(currentState))
                    applyAgentState(snapshot.getState());

                // Runs on every snapshot because prompts may change while the state stays equal.
                updatePromptsButton(snapshot.getState().withVoiceState(voiceInput.getVoiceState()));

                // Re-renders only when the conversation object or its id changes; a null
                // conversation updates the trackers but leaves the current output in place.
                if (snapshot.getConversation() != lastConversation ||
                        !Objects.equals(snapshot.getConversationId(), lastConversationId)) {
                    lastConversation = snapshot.getConversation();
                    lastConversationId = snapshot.getConversationId();

                    ConversationData conversation = snapshot.getConversation();
                    if (conversation != null) {
                        renderConversation(new Conversation(conversation,
                                context.getAi().getAgentRegistry(),
                                Checks.notNull(snapshot.getConversationId())));
                    }
                }
            });
        });
    }

    /**
     * Merges voice state and stores it, then updates each control. The selector is rebuilt only on
     * modelChanged: a new session id, or different agent info, agent choices, request options or
     * mode. Both callers run this inside runSilently, so setInputText does not send text back
     * through onInputChanged.
     */
    private void applyAgentState(@NotNull AgentPanelState newState) {
        AgentPanelState agentState = newState.withVoiceState(voiceInput.getVoiceState());
        AgentPanelState previousState = currentState;
        currentState = agentState;
        boolean sessionChanged = previousState == null ||
                !previousState.getSessionId().equals(agentState.getSessionId());
        boolean visibilityChanged = updateButtonVisibility(agentState.getStartState(),
                agentState.getResumeState(), agentState.getSteerState(), agentState.getStopState());
        boolean modelChanged = sessionChanged ||
                !Objects.equals(previousState.getAgentInfo(), agentState.getAgentInfo()) ||
                !previousState.getAgentChoices().equals(agentState.getAgentChoices()) ||
                !previousState.getRequest().getOptions().equals(agentState.getRequest().getOptions()) ||
                previousState.getMode() != agentState.getMode();
        if (modelChanged) {
            AgentPanelSession session = currentSession;
            // Selector callbacks can fire later; they act only while the view is alive, the same
            // session object is bound and it still has the session id this state came from.
            BooleanSupplier stillCurrent = () -> !isViewDisposed() && currentSession == session &&
                    session.getState().getSessionId().equals(agentState.getSessionId());
            agentSelector.update(agentState, context.getAi().getAgentRegistry(),
                    choice -> {
                if (stillCurrent.getAsBoolean()) {
                    agentController.selectAgent(session, choice);
                    refreshSession();
                }
            }, operator -> {
                if (stillCurrent.getAsBoolean()) {
                    agentController.setOptions(session,
                            (AgentOptions) operator.apply(session.getState().getRequest().getOptions()));
                    refreshSession();
                }
            });
        }
        // A null status text keeps whatever the label showed before.
        if (agentState.getStatusText() != null)
            setLabelText(statusLabel, agentState.getStatusText());
        if (agentState.getAgentInfo() != null)
            inputBox.setInputText(agentState.getRequest().getText());
        updateSummary(agentState);
        startAction.setEnabled(agentState.getStartState().isEnabled());
        resumeAction.setEnabled(agentState.getResumeState().isEnabled());
        steerAction.setEnabled(agentState.getSteerState().isEnabled());
        stopAction.setEnabled(agentState.getStopState().isEnabled());
        inputBox.setInputEnabled(agentState.isInputEnabled());
        inputBox.setHint(agentState.getInputHint());
        updatePromptsButton(agentState);
        voiceInput.update(agentState.getVoiceConfig(), agentState.getVoiceContext());
        // Relayout only when a button appeared or vanished or the selector was rebuilt.
        if (visibilityChanged || modelChanged)
            controlsPane.layout(true, true);

        AgentInfo tabInfo = agentState.getAgentInfo();
        // Clears input on entering the finished state for agents that ask for it: previous
        // unfinished and now finished clears once, later finished snapshots do not, and a new
        // session that is already finished clears too.
        if (agentState.isFinished() && Checks.notNull(tabInfo).clearsInputOnFinish() &&
                (sessionChanged || !previousState.isFinished()))
            inputBox.clearInput();
    }

    /**
     * Enabled only if the state allows prompts and there is something to show: saved prompts,
     * non-blank request text, or agent prompt files or commands. For example, no prompts, blank
     * text and an agent with one command still enables the menu.
     */
    private void updatePromptsButton(@NotNull AgentPanelState state) {
        AgentInfo info = state.getAgentInfo();
        boolean hasPrompts = !prompts.isEmpty() || !state.getRequest().getText().isBlank() ||
                info != null && (!info.getPromptFiles().isEmpty() ||
                !info.getCommands().isEmpty());
        promptsMenu.setEnabled(state.isPromptsEnabled() && hasPrompts);
    }

    /**
     * Returns true only when at least one of the four visibilities flipped, and touches the
     * buttons only in that case.
     */
    private boolean updateButtonVisibility(@NotNull ButtonState start,
            @NotNull ButtonState resume,
            @NotNull ButtonState steer,
            @NotNull ButtonState stop) {
        boolean startVisible = start.isVisible();
        boolean resumeVisible = resume.isVisible();
        boolean steerVisible = steer.isVisible();
        boolean stopVisible = stop.isVisible();
        boolean changed = startButton.getVisible() != startVisible ||
                resumeButton.getVisible() != resumeVisible ||
                steerButton.getVisible() != steerVisible ||
                stopButton.getVisible() != stopVisible;
        if (!changed)
            return false;

        startButton.setVisible(startVisible);
        resumeButton.setVisible(resumeVisible);
        steerButton.setVisible(steerVisible);
        stopButton.setVisible(stopVisible);
        return true;
    }

    /**
     * Sees every KeyDown on the display. It acts only for Mod1+Shift+Enter with focus inside this
     * panel and Start or Resume available; clearing doit and setting the type to SWT.None stops
     * the key from reaching the focused widget.
     */
    private void handleRunShortcut(@NotNull Event event) {
        if (event.doit && !isViewDisposed() && isRunShortcut(event) &&
                DisplayScale.containsFocus(cardPanel, true)) {
            UiAction action = getDefaultAction();
            if (action == null)
                return;

            event.doit = false;
            event.type = SWT.None;
            action.run();
        }
    }

    /**
     * The summary text doubles as its tooltip.
     */
    private void updateSummary(@NotNull AgentPanelState state) {
        String text = describeState(state);
        summaryText.setDisplayText(text);
        summaryText.setToolTipText(text);
    }

    final void reloadSession() {
        agentController.reload(currentSession, sessionStore);
    }

    /**
     * Builds the usage key as agent, the agent id key and the event joined by dots; nothing is
     * tracked without an agent.
     */
    private void logEvent(@NotNull String event) {
        AgentInfo tabInfo = currentSession.getState().getAgentInfo();
        if (tabInfo != null)
            context.getUsageTracker().track("agent." + tabInfo.getAgentId().getKey() + "." + event);
    }

    /**
     * The input is cleared after the template is applied, and focus moves to it only when asked
     * and the view still exists.
     */
    private void applyRun(@NotNull PromptTemplate run, boolean startNewConversation) {
        agentController.applyTemplate(currentSession, run);
        inputBox.clearInput();
        refreshSession();
        if (startNewConversation && !isViewDisposed())
            inputBox.focus();
    }

    private void applyPrompt(@NotNull String prompt, boolean startNewConversation) {
        agentController.applyPrompt(currentSession, prompt);
        inputBox.clearInput();
        refreshSession();
        if (startNewConversation && !isViewDisposed())
            inputBox.focus();
    }

    /**
     * Gives "Run " plus the agent's display name, or "Run Agent" when no agent is set.
     */
    @NotNull
    private String getRunLabel() {
        AgentInfo tabInfo = currentSession.getState().getAgentInfo();
        return tabInfo != null ? "Run " +
                context.getAi().getAgentRegistry().getDisplayName(tabInfo.getAgentId()) :
                "Run Agent";
    }

    /**
     * The previous model is passed to the builder; firstLoad is true only when none existed, which
     * makes applyRendering jump to the end. The timing log records sizes of the result, and
     * syncTimer then starts or stops the spinner.
     */
    private void renderConversation(@NotNull Conversation conversation) {
        boolean firstLoad = rendering == null;
        rendering = ConversationModelBuilder.buildModel(conversation, rendering);
        long startNanos = PerfLog.start();
        RenderedOutput rendered = buildRenderedOutput();
        applyRendering(rendered, firstLoad);
        PerfLog.log(startNanos, "display.render-and-apply",
                "conversationId=" + conversation.getData().getId() +
                " runs=" + conversation.getData().getRuns().size() +
                " areas=" + Checks.notNull(rendering).getAreas().size() +
                " renderedCharacters=" + rendered.getText().length() +
                " styles=" + rendered.getStyleRanges(outputText).length +
                " initial=" + firstLoad);
        syncTimer();
    }

    /**
     * Compares text, styles and line items with the previous output. Text or style changes are
     * applied with redraw off, then scroll is chosen: initial load goes to the end, a view showing
     * the last line follows the bottom, otherwise the old top pixel is restored. Line-item-only
     * changes just trigger a repaint, since painting reads the line items.
     */
    private void applyRendering(@NotNull RenderedOutput rendered, boolean initial) {
        RenderedOutput previous = renderedOutput;
        boolean textChanged = !previous.getText().equals(rendered.getText());
        StyleRange[] oldStyles = previous.getStyleRanges(outputText);
        StyleRange[] styles = rendered.getStyleRanges(outputText);
        boolean stylesChanged = !Arrays.equals(oldStyles, styles);
        boolean linesChanged = !previous.getLines().equals(rendered.getLines());

        if (textChanged || stylesChanged) {
            int topPixel = outputText.getTopPixel();
            boolean lastLineVisible = AgentOutputRenderer.isLastLineVisible(
                    outputText);

            outputText.setRedraw(false);
            try {
                // Assigned before the text edit, so paint and caret listeners fired by the edit
                // already see the new output.
                renderedOutput = rendered;
                replaceOutputText(previous.getText(), rendered.getText());
                outputText.setStyleRanges(styles);
                rendered.applyTo(outputText);
                if (initial)
                    setRenderedText(rendered);
                else if (lastLineVisible)
                    AgentOutputRenderer.scrollToBottom(outputText);
                else
                    outputText.setTopPixel(topPixel);
                outputText.setHorizontalPixel(0);

            } finally {
                outputText.setRedraw(true);
            }
        } else {
            renderedOutput = rendered;
            if (initial)
                setRenderedText(rendered);
        }

        updateEnabledState();
        updateCaretAndHighlight();
        if (textChanged || stylesChanged || linesChanged)
            outputText.redraw();
    }

    /**
     * Output is enabled only when it has text; the background is cleared and restyled only when
     * the enabled state actually flips.
     */
    private void updateEnabledState() {
        boolean enabled = outputText.getCharCount() > 0;
        if (outputText.getEnabled() == enabled)
            return;

        outputText.setEnabled(enabled);

        outputText.setBackground(null);
        ColorRegistry.setBackgroundStyle(enabled ? "no-selection" : "inherit", outputText);
        updateColors();
    }

    /**
     * Each color is applied only when the registry has one for that key; otherwise the current
     * color stays.
     */
    private void updateColors() {
        Color background = ColorRegistry.getColor(
                "agent.output.body.background", outputText.getDisplay());
        if (background != null)
            ColorRegistry.setBackground(background, outputText);

        Color foreground = ColorRegistry.getColor(
                "agent.output.body.foreground", outputText.getDisplay());
        if (foreground != null)
            ColorRegistry.setForeground(foreground, outputText);
    }

    /**
     * Draws line decorations with the bold font and the highlighted header line over the standard
     * text painting.
     */
    private void handlePaint(@NotNull Event event) {
        AgentOutputRenderer.paintVisibleLines(renderedOutput, outputText,
                outputFont, highlightedRunId, event);
    }

    /**
     * Records the link at the menu location so populateContextMenu can offer actions for it.
     */
    private void handleMenuDetect(@NotNull Event event) {
        linkUnderCursor = OutputLinks.findLink(event, outputText, rendering, renderedOutput);
    }

    /**
     * A left click on a foldable header line toggles it and sets togglePending; any other click
     * only refreshes caret and highlight.
     */
    private void handleMouseDown(@NotNull Event event) {
        togglePending = false;
        updateCaretAndHighlight();
        if (event.button == 1 && rendering != null &&
                !rendering.getAreas().isEmpty()) {
            int lineIndex = outputText.getLineIndex(event.y);
            HeaderLine lineItem = renderedOutput.getLines().get(
                    lineIndex);
            if (lineItem != null && lineItem.isFoldable()) {
                togglePending = true;
                toggleFold(lineItem);
            }
        }
    }

    /**
     * Mod1+C with a selection copies from renderedOutput and consumes the key. Without selection
     * or modifiers on a foldable header line, Left collapses and Right expands; either arrow is
     * consumed even when nothing changes, so the caret stays on the header.
     */
    private void handleVerifyKey(@NotNull Event event) {
        if (!event.doit)
            return;

        if (isCopyKey(event)) {
            if (outputText.getSelectionCount() > 0) {
                copySelection();
                event.doit = false;
            }
            return;
        }

        int keyCode = event.keyCode & SWT.KEY_MASK;
        int modifiers = event.stateMask & SWT.MODIFIER_MASK;
        if (outputText.getSelectionCount() > 0 || modifiers != 0)
            return;

        HeaderLine lineItem = getLineItemAtCaret();
        if (lineItem == null || !lineItem.isFoldable())
            return;

        if (keyCode == SWT.ARROW_LEFT) {
            event.doit = false;
            if (lineItem.isExpanded())
                toggleFold(lineItem);
        } else if (keyCode == SWT.ARROW_RIGHT) {
            event.doit = false;
            if (!lineItem.isExpanded())
                toggleFold(lineItem);
        }
    }

    /**
     * Enter, keypad Enter or Space with no modifiers toggles a foldable header line at the caret,
     * provided the selection is empty or lies entirely on that line.
     */
    private void handleKeyDown(@NotNull Event event) {
        if (!event.doit)
            return;

        int modifiers = event.stateMask & SWT.MODIFIER_MASK;
        if (modifiers != 0)
            return;

        int keyCode = event.keyCode & SWT.KEY_MASK;
        boolean activate = isEnterKey(event) || keyCode == ' ' ||
                event.character == ' ';
        if (!activate)
            return;

        HeaderLine lineItem = getLineItemAtCaret();
        if (lineItem == null || !lineItem.isFoldable() ||
                !isSelectionOnLine(lineItem))
            return;

        event.doit = false;
        toggleFold(lineItem);
    }

    /**
     * An empty selection counts as on the line. The last selected offset is end - 1 because end is
     * exclusive: with a line spanning offsets 10 to 19, selecting 10 to 20 still counts as one
     * line. Offsets outside the text give false.
     */
    private boolean isSelectionOnLine(@NotNull HeaderLine lineItem) {
        Point selection = outputText.getSelection();
        if (selection.x == selection.y)
            return true;

        int start = Math.min(selection.x, selection.y);
        int end = Math.max(selection.x, selection.y);
        if (start < 0 || end > outputText.getCharCount())
            return false;

        int caretOffset = outputText.getCaretOffset();
        int caretOffsetClamp = Math.clamp(caretOffset, 0,
                outputText.getCharCount() - 1);
        int caretLine = outputText.getLineAtOffset(caretOffsetClamp);
        int selectionLastOffset = Math.max(start, end - 1);
        return outputText.getLineAtOffset(start) == caretLine &&
                outputText.getLineAtOffset(selectionLastOffset) == caretLine &&
                renderedOutput.getLines().get(caretLine) == lineItem;
    }

    /**
     * Deferred to a later UI-thread run, so the update reads the caret and selection after the
     * move.
     */
    private void handleCaretMoved(@NotNull Event event) {
        FontRegistry.asyncExec(this::updateCaretAndHighlight, outputText);
    }

    private void handleFocusIn(@NotNull Event event) {
        focused = true;
        updateCaretAndHighlight();
    }

    private void handleFocusOut(@NotNull Event event) {
        focused = false;
        updateCaretAndHighlight();
    }

    /**
     * Flips the fold by line id and re-renders as a non-initial update, keeping the scroll
     * position; accessibility listeners are told the content and state changed.
     */
    private void toggleFold(@NotNull HeaderLine lineItem) {
        if (rendering == null || !lineItem.isFoldable())
            return;

        rendering = rendering.toggle(lineItem.getId());
        applyRendering(buildRenderedOutput(), false);
        syncTimer();
        outputText.getAccessible().sendEvent(ACC.EVENT_VALUE_CHANGED, null);
        outputText.getAccessible().sendEvent(ACC.EVENT_STATE_CHANGED, null);
    }

    /**
     * Package-visible. The caret is clamped to the last character, so a caret at the very end maps
     * to the last line; the result can be null for a line with no header item.
     */
    @Nullable
    final HeaderLine getLineItemAtCaret() {
        if (renderedOutput.getLines().isEmpty() || outputText.getCharCount() == 0)
            return null;

        int caretOffset = Math.clamp(outputText.getCaretOffset(), 0,
                outputText.getCharCount() - 1);
        int caretLineIndex = outputText.getLineAtOffset(caretOffset);
        return renderedOutput.getLines().get(caretLineIndex);
    }

    private void updateCaretAndHighlight() {
        if (outputText.isDisposed())
            return;

        HeaderLine lineItem = getLineItemAtCaret();
        // On an output line without a selection the line is highlighted instead of showing the caret
        boolean showCaret = outputText.isTextSelected() || lineItem == null;
        outputText.setCaret(showCaret ? caret : null);

        // The highlight needs focus, no selection and a header line; nothing is redrawn or
        // announced when the id is unchanged.
        String selectedRunId = focused && !outputText.isTextSelected() && lineItem != null ?
                lineItem.getId() : null;
        if (Objects.equals(highlightedRunId, selectedRunId))
            return;

        highlightedRunId = selectedRunId;
        outputText.redraw();
        outputText.getAccessible().sendEvent(ACC.EVENT_VALUE_CHANGED, null);
        outputText.getAccessible().sendEvent(ACC.EVENT_STATE_CHANGED, null);
    }

    /**
     * Copies from renderedOutput's text rather than the widget text; an empty selection copies
     * nothing.
     */
    final void copySelection() {
        Point selection = outputText.getSelection();
        if (selection.x == selection.y)
            return;

        FontRegistry.copyToClipboard(renderedOutput.getTextRange(selection.x, selection.y));
    }

    /**
     * Link items for the captured link come first, then a separator and the wrap toggle, whose
     * choice is saved under the key read at construction.
     */
    private void populateContextMenu(@NotNull MenuBuilder menu) {
        OutputLinks.addLinkItems(menu, linkUnderCursor);
        menu.addSeparator();
        menu.add(CheckActions.create(
                "Wrap long lines", outputText.getWordWrap(),
                wordWrap -> {
            wordWrap = !wordWrap;
            outputText.setWordWrap(wordWrap);
            context.getPreferences().setBoolean(
                    "ai.agent.output.wordWrap", wordWrap);
        }));
    }

    /**
     * Enter in the input box steers whenever the Steer button is visible; otherwise it falls back
     * to Start, then Resume.
     */
    private void runDefaultAction() {
        UiAction action = steerButton.getVisible() ? steerAction : getDefaultAction();
        if (action != null)
            action.run();
    }

    private boolean canResume() {
        return resumeButton.getVisible() && resumeAction.isEnabled();
    }

    private boolean canStart() {
        return startButton.getVisible() && startAction.isEnabled();
    }

    /**
     * Start wins over Resume when both are visible and enabled; null when neither is.
     */
    @Nullable
    private UiAction getDefaultAction() {
        if (canStart())
            return startAction;
        if (canResume())
            return resumeAction;
        return null;
    }

    /**
     * Requires Mod1 alone, with no other modifier, and accepts c in either case.
     */
    private static boolean isCopyKey(@NotNull Event event) {
        int keyCode = event.keyCode & SWT.KEY_MASK;
        return (event.stateMask & SWT.MODIFIER_MASK) == SWT.MOD1 &&
                Character.toUpperCase((char) keyCode) == 'C';
    }

    /**
     * Requires exactly Mod1 and Shift together with Enter or keypad Enter.
     */
    private static boolean isRunShortcut(@NotNull Event event) {
        return (event.stateMask & SWT.MODIFIER_MASK) ==
                (SWT.MOD1 | SWT.SHIFT) && isEnterKey(event);
    }

    private void setRenderedText(@NotNull RenderedOutput rendered) {
        outputText.setSelection(rendered.getText().length());
        AgentOutputRenderer.scrollToBottom(outputText);
        outputText.setHorizontalPixel(0);
    }

    /**
     * Installs the filter once; later calls do nothing while a display is recorded.
     */
    private void addDisplayFilter(@NotNull Display display) {
        if (this.display != null)
            return;

        this.display = display;
        display.addFilter(SWT.KeyDown, displayFilter);
    }

    /**
     * The field is cleared first, and removal is skipped when the display is already disposed.
     */
    private void removeDisplayFilter() {
        Display display = this.display;
        this.display = null;
        if (display != null && !display.isDisposed())
            display.removeFilter(SWT.KeyDown, displayFilter);
    }

    /**
     * Replaces only the range that differs between old and new text. When the new text has fewer
     * lines the view is scrolled to the top first; applyRendering chooses the final scroll
     * afterwards.
     */
    private void replaceOutputText(@NotNull String oldText,
            @NotNull String newText) {
        var edit = AgentOutputRenderer.diffEdit(oldText, newText);
        if (!edit.hasChanges())
            return;

        if (StringHelper.count(newText, '\n') < StringHelper.count(oldText, '\n'))
            outputText.setTopPixel(0);
        outputText.replaceTextRange(edit.getOffset(), edit.getLength(),
                edit.getReplacement());
    }

    /**
     * Needs a model, so it is only called after a conversation has been rendered; the spinner
     * frame is part of the output.
     */
    @NotNull
    private RenderedOutput buildRenderedOutput() {
        return AgentOutputRenderer.renderSession(Checks.notNull(rendering),
                spinnerFrame);
    }

    /**
     * With no area in progress the timer is cancelled and the frame goes back to 0; otherwise a
     * tick is scheduled if none is pending.
     */
    private void syncTimer() {
        if (!hasInProgressRun()) {
            stopAnimation();
            spinnerFrame = 0;
        } else
            startAnimation();
    }

    /**
     * Skipped while runSilently is active, so only user edits reach the controller.
     */
    private void onInputChanged() {
        if (suppressSync)
            return;

        String input = inputBox.getInputText();
        agentController.setInput(currentSession, input);
    }

    private boolean hasInProgressRun() {
        return rendering != null &&
                rendering.getAreas().stream().anyMatch(
                        area -> area.getStatus() == EntryStatus.IN_PROGRESS);
    }

    /**
     * Schedules a single tick 200 ms later; advanceSpinner schedules the next one.
     */
    private void startAnimation() {
        if (animating || outputText.isDisposed())
            return;

        animating = true;
        outputText.getDisplay().timerExec(200, animationTick);
    }

    private void stopAnimation() {
        animating = false;
        if (!outputText.isDisposed())
            outputText.getDisplay().timerExec(-1, animationTick);
    }

    /**
     * animating is cleared first because this tick has fired. The frame cycles 0, 1, 2, 3: from 3,
     * floorMod(4, 4) gives 0. A new tick is scheduled only while a run is still in progress.
     */
    private void advanceSpinner() {
        animating = false;
        if (isViewDisposed() || !hasInProgressRun())
            return;

        spinnerFrame = Math.floorMod(spinnerFrame + 1, 4);
        applyRendering(buildRenderedOutput(), false);
        startAnimation();
    }

    private void disposeFont() {
        if (outputFont != null) {
            outputFont.dispose();
            outputFont = null;
        }
    }

    private void disposeOutputHandler() {
        if (outputHandler != null) {
            outputHandler.dispose();
            outputHandler = null;
        }
    }

    private void runWithoutRedraw(@NotNull Runnable task) {
        setRedrawIfAlive(cardPanel, false);
        try {
            task.run();
        } finally {
            setRedrawIfAlive(cardPanel, true);
        }
    }

    /**
     * Restores the previous flag rather than false, so nested calls keep suppression on until the
     * outermost one ends.
     */
    private void runSilently(@NotNull Runnable task) {
        boolean previous = suppressSync;
        suppressSync = true;
        try {
            task.run();
        } finally {
            suppressSync = previous;
        }
    }

    final boolean isViewDisposed() {
        return mainHost.isDisposed() || outputHost.isDisposed();
    }

    /**
     * Without a prefix the split is 3:2, giving output about 60 percent and controls 40 percent;
     * with one, stored values are read with the same defaults.
     */
    private void loadSashWeights() {
        if (weightKeyPrefix == null) {
            splitter.setWeights(new int[] { 3, 2 });
        } else {
            splitter.setWeights(
                    new int[] {
                            context.getPreferences().getInt(weightKeyPrefix + ".outputWeight", 3),
                            context.getPreferences().getInt(weightKeyPrefix + ".mainWeight", 2)
                    });
        }
    }

    /**
     * Weight index 0 is the output and index 1 the controls; any other array length is not saved.
     */
    private void saveSashWeights() {
        if (weightKeyPrefix == null ||
                isViewDisposed()) {
            return;
        }

        int[] weights = splitter.getWeights();
        if (weights.length != 2)
            return;

        context.getPreferences().setInt(
                weightKeyPrefix + ".mainWeight", weights[1]);
        context.getPreferences().setInt(
                weightKeyPrefix + ".outputWeight", weights[0]);
    }

    /**
     * Without a history entry it shows "New Session", or the agent title combined with the filter.
     * With one, null title and description become empty and a timestamp of 0 or less gives a null
     * date.
     */
    @NotNull
    private String describeState(@NotNull AgentPanelState agentState) {
        HistoryEntry entry = agentState.getHistoryEntry();
        if (entry == null) {
            AgentInfo tabInfo = agentState.getAgentInfo();
            if (tabInfo == null)
                return "New Session";

            return SessionTitles.forAgent(context.getAi().getAgentRegistry().getDisplayName(
                    tabInfo.getAgentId()), sessionFilter);
        }

        String timestamp = entry.getTimestamp() > 0L ? context.getFormats()
                .getDateTimeFormat().format(new Date(entry.getTimestamp())) : null;
        return SessionTitles.forEntry(context.getAi().getAgentRegistry().getDisplayName(entry.getAgentId()),
                StringHelper.emptyIfNull(entry.getTitle()),
                StringHelper.emptyIfNull(entry.getDescription()),
                timestamp, entry.getMessageCount(), entry.getStatus());
    }

    private static boolean isEnterKey(@NotNull Event event) {
        int keyCode = event.keyCode & SWT.KEY_MASK;
        return keyCode == SWT.CR || keyCode == SWT.KEYPAD_CR;
    }

    private static void setRedrawIfAlive(@NotNull Control control, boolean redraw) {
        if (!control.isDisposed())
            control.setRedraw(redraw);
    }

    @NotNull
    private static Composite wrapInComposite(@NotNull Composite parent) {
        return WidgetFactory.createComposite(parent);
    }

    /**
     * Three columns (fill, fixed, fill) keep the label centered in column 1, both across and down.
     */
    @NotNull
    private static Label createStatusLabel(@NotNull Composite parent) {
        Label label = new Label(parent, SWT.CENTER | SWT.WRAP);
        label.setFont(FontRegistry.getFonts().getLargeFont());
        GridBuilder labelLayout = GridBuilder.create(parent, true);
        labelLayout.addFillRow();
        labelLayout.addFillColumn();
        labelLayout.addColumn();
        labelLayout.addFillColumn();
        labelLayout.placeAligned(label, 1, 0, Alignment.CENTER, Alignment.CENTER);
        return label;
    }

    /**
     * Unchanged text returns early, so the parent is not asked to lay out again.
     */
    private static void setLabelText(@NotNull Label label,
            @NotNull String text) {
        if (Objects.equals(label.getText(), text))
            return;

        label.setText(text);
        label.getParent().requestLayout();
    }

    /**
     * Copies each FontData's name and height with bold style; the new font belongs to this view
     * and is released in disposeFont.
     */
    @NotNull
    private static Font createBoldFont(@NotNull StyledText text) {
        FontData[] fontData = text.getFont().getFontData();
        FontData[] bold = new FontData[fontData.length];
        for (int i = 0; i < fontData.length; i++) {
            bold[i] = new FontData(fontData[i].getName(),
                    fontData[i].getHeight(), SWT.BOLD);
        }
        return new Font(text.getDisplay(), bold);
    }
}

/*
 * Shows the runs of one agent panel session in a table beside that session's output view, and
 * counts the running runs for a badge. The constructor builds a horizontal sash with the run table
 * and Stop button on the left and the output view on the right. It then has the controller create
 * an empty session and subscribes to it. Every snapshot the session publishes goes through
 * updateRuns, which rebuilds the model, enables Stop, refills the table, starts the pulse timer
 * and notifies the count listeners. The table rows are drawn by hand, a status dot before each
 * label, and onTimer redraws them until the last run stops running. dispose unsubscribes and stops
 * the timer.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The agent panel of one repository: the runs of its session with their status dots and a Stop button,
 * beside the conversation output and controls. Commit links in the output reveal the commit in the log window.
 */
final class AgentMonitorPanel {
    /**
     * Interval in milliseconds handed to the pulse timer.
     */
    private static final int PULSE_MILLIS = 100;

    /** A run as the monitor lists it. */
    record RunView(@NotNull String label, @Nullable AgentRunStatus status) {
        /**
         * Returned when there is no run: empty label and null status, so isRunning gives false.
         */
        static final RunView NONE = new RunView("", null);

        /**
         * Only RUNNING counts; COMPLETED, FAILED, CANCELLED and a null status all give false.
         */
        boolean isRunning() {
            return status == AgentRunStatus.RUNNING;
        }
    }

    /** The runs of the monitored session; the last one is the current run. */
    static final class Model {
        /**
         * updateRuns replaces this list as a whole and never changes it in place; paintRun reads
         * it by row index.
         */
        @NotNull private List<RunView> runs = List.of();

        @NotNull
        RunView getRun() {
            // An empty list gives NONE, so callers can ask isRunning without a null check.
            return runs.isEmpty() ? RunView.NONE : runs.getLast();
        }
    }

    @NotNull final Model model = new Model();
    @NotNull final AgentOutputView view;
    @NotNull private final AgentController controller;
    @NotNull private final AgentPanelSession session;
    @NotNull private final Table runTable;
    @NotNull final PulseTimer pulseTimer;
    @NotNull final AgentPanelAction stopAction;
    /**
     * Run by updateRuns each time the number of running runs changes; onCountChanged registers
     * them.
     */
    @NotNull private final List<Runnable> countListeners = new ArrayList<>();
    /**
     * Running it removes the snapshot subscriber; dispose runs it.
     */
    @NotNull private final Runnable subscription;
    /**
     * Number of runs whose status is RUNNING after the latest update; 0 until a snapshot shows a
     * running run.
     */
    private int badgeCount;

    AgentMonitorPanel(@NotNull Composite parent, @NotNull AppContext context, @NotNull AgentController controller,
            @NotNull AgentSessionStore store, @NotNull Supplier<RepositoryRef> repository, @NotNull Executor executor,
            @NotNull LogWindowOpener logWindow, @NotNull TaskProgress progress) {
        this.controller = controller;
        SashPanel sash = new SashPanel(parent, SWT.HORIZONTAL);
        Composite runPane = WidgetFactory.createComposite(sash);
        this.runTable = new Table(runPane, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER);
        Accessibility.setName("Agent Runs", runTable);
        // Widens each row by the dot width, derived from the row height, so the label drawn after
        // the dot has room.
        runTable.addListener(SWT.MeasureItem, this::measureRun);
        // Clearing SWT.FOREGROUND keeps the table from drawing the label itself; paintRun draws it
        // after the dot, and without this the text would appear twice.
        runTable.addListener(SWT.EraseItem, event -> event.detail &= ~SWT.FOREGROUND);
        runTable.addListener(SWT.PaintItem, this::paintRun);
        this.stopAction = new AgentPanelAction(this, "Stop");
        Button stopButton = ActionButtons.create(stopAction, runPane);
        LayoutBuilder runLayout = LayoutBuilder.create(runPane);
        runLayout.addFilling(runTable);
        runLayout.add(stopButton);

        Composite outputPane = WidgetFactory.createComposite(sash);
        CommitRevealer revealer = new CommitRevealer(repository, executor, logWindow, progress);
        // The consumer receives the commit id of a clicked link and has the revealer show that
        // commit.
        this.view = new AgentOutputView(context, repository, outputPane, progress, "ai.agent.monitor",
                (Consumer<String>) commitId -> revealer.reveal(new RevealTarget(commitId)), controller, store);
        FillBuilder.create(outputPane).fill(view.getCardPanel());
        // The run list takes one part of the width and the output four.
        sash.setWeights(1, 4);
        FillBuilder.create(parent).fill(sash);

        // Created before the subscription in the last step, because updateRuns may start the timer
        // as soon as subscribe delivers the current snapshot.
        this.pulseTimer = new PulseTimer(this, PULSE_MILLIS, true, runTable);
        this.session = controller.createEmptySession();
        view.setSession(session, null);
        view.reloadSession();
        view.showStatus(false);
        // Must stay last: subscribe hands the current snapshot to updateRuns at once, and that
        // uses model, stopAction, runTable and pulseTimer.
        this.subscription = session.subscribe(snapshot -> updateRuns(snapshot.getConversation()));
    }

    /**
     * A request is applied only while the last run is not running: it selects the request's agent
     * if one is named, then sets the options and the input text. During a run the request is
     * dropped.
     */
    void openConversation(@NotNull AgentConversationInput input, @NotNull List attachments,
            @Nullable PromptRequest request) {
        if (request != null && !model.getRun().isRunning()) {
            if (request.agent() != null) {
                controller.selectAgent(session, request.agent());
                setActive(true); // shows the session anew: without a conversation the output is empty
            }
            controller.setOptions(session, request.getOptions());
            controller.setInput(session, request.getText());
        }
        view.showStatus(false);
    }

    void openSnapshot(@NotNull AgentSnapshot snapshot, boolean focus) {
        view.showStatus(false);
        if (focus)
            view.focusOutput();
    }

    void openItem(@NotNull AgentItem item) {
        view.focusOutput();
    }

    void onCountChanged(@NotNull Runnable listener) {
        countListeners.add(listener);
    }

    /** The number of runs going on. */
    int getBadgeCount() {
        // Changed only in updateRuns.
        return badgeCount;
    }

    /** Switches the output view, which shows the panel's own session, on or off. */
    void setActive(boolean active) {
        view.setActive(active);
    }

    /**
     * Each tick redraws the table so the running dot is repainted, and stops the timer once the
     * last run is no longer running.
     */
    void onTimer() {
        // Ticks can still arrive after the table is disposed.
        if (runTable.isDisposed())
            return;

        runTable.redraw();
        // Checked after the redraw, so the final status is drawn once before the timer stops.
        if (!model.getRun().isRunning())
            pulseTimer.stop();
    }

    void stop() {
        // Nothing in the panel changes here; the table follows once the session publishes a new
        // snapshot.
        controller.stop(session);
    }

    void dispose() {
        // Unsubscribes first, so no later snapshot reaches updateRuns while the timer stops and
        // the view is disposed.
        subscription.run();
        pulseTimer.stop();
        view.disposeView();
    }

    /**
     * A null conversation empties the list. Example: run 1 COMPLETED and run 2 RUNNING give rows
     * "Run 1" and "Run 2", Stop enabled, the timer started and a badge count of 1.
     */
    private void updateRuns(@Nullable ConversationData conversation) {
        List<RunView> runs = new ArrayList<>();
        if (conversation != null) {
            for (AgentRun run : conversation.runs())
                runs.add(new RunView("Run " + run.index(), statusOf(run.outcome())));
        }
        // Model and Stop are updated before the disposal check, so both stay current after the
        // table is gone.
        model.runs = runs;
        stopAction.setEnabled(model.getRun().isRunning());
        if (runTable.isDisposed())
            return;

        // setItemCount adds or removes rows to match the runs; every row's text is then written
        // again.
        runTable.setItemCount(runs.size());
        for (int i = 0; i < runs.size(); i++)
            runTable.getItem(i).setText(runs.get(i).label());
        runTable.redraw();
        // The timer is started only here; onTimer and dispose stop it.
        if (model.getRun().isRunning())
            pulseTimer.start();
        // Counts every running run, not only the last; listeners fire only when the count differs
        // from the previous value.
        int count = (int) runs.stream().filter(RunView::isRunning).count();
        if (count != badgeCount) {
            badgeCount = count;
            countListeners.forEach(Runnable::run);
        }
    }

    @NotNull
    private static AgentRunStatus statusOf(@NotNull RunOutcome outcome) {
        return switch (outcome) {
            case RUNNING -> AgentRunStatus.RUNNING;
            case COMPLETED -> AgentRunStatus.COMPLETED;
            case FAILED -> AgentRunStatus.FAILED;
            case CANCELLED -> AgentRunStatus.CANCELLED;
        };
    }

    private void measureRun(@NotNull Event event) {
        // Adds the dot width to the width SWT measured for the text.
        event.width += AgentStatusPainter.totalWidth(event.display, event.height);
    }

    private void paintRun(@NotNull Event event) {
        TableItem item = (TableItem) event.item;
        int index = runTable.indexOf(item);
        // An index past the model's list paints with the NONE status instead of throwing.
        RunView run = index < model.runs.size() ? model.runs.get(index) : RunView.NONE;
        int dotWidth = AgentStatusPainter.totalWidth(event.display, event.height);
        // The dot is painted in a box dotWidth wide and as high as the row, at the row's left
        // edge.
        AgentStatusPainter.paint(run.status(), false, new Rectangle(event.x, event.y, dotWidth, event.height),
                event.gc, event.display);
        // Centres the text vertically: a 20-pixel row with a 14-pixel font puts the text 3 pixels
        // below the row top.
        int textY = event.y + (event.height - event.gc.getFontMetrics().getHeight()) / 2;
        // The text starts right after the dot; true draws it on a transparent background, so the
        // row background shows through.
        event.gc.drawString(item.getText(), event.x + dotWidth, textY, true);
    }
}

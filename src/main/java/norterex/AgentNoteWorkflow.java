/*
 * Keeps Git Notes in step with tracked Agent runs and tells note sinks and refresh listeners about
 * changes. Run changes enter through handleChange and are handed to an AgentNoteChangeQueue built
 * around this workflow and the executor; processChange then dispatches each change by type. Notes
 * are written with a GitNoteService over a client environment opened per operation, mirrored into
 * an optional GitNoteStore, and remembered per run id in activeRuns for non-external runs.
 * Refresh, update and removal read and replace those entries. Every sink and listener callback is
 * posted through uiDispatcher rather than run on the calling thread.
 */
package norterex;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AgentNoteWorkflow implements AgentRunChangeListener {
  private static final @NotNull Log LOG = LogFactory.getLog("norterex.agent.notes");

  private final @NotNull ClientEnvironmentFactory environmentFactory;
  /**
   * Built in the constructor from this workflow and the executor; all incoming changes go through
   * it.
   */
  private final @NotNull AgentNoteChangeQueue changeHandler;
  /**
   * When null, notifyNotesAdded and notifyNotesRemoved return early, so note tracking still
   * happens with no one told.
   */
  private final @Nullable GitNoteSink noteSink;
  /**
   * When null, notes are written to Git but never mirrored into a GitNoteStore, and syncNotes
   * returns at once.
   */
  private final @Nullable GitNoteStoreProvider noteStoreProvider;
  private final @NotNull AgentSettings settings;
  private final @NotNull Consumer<Runnable> uiDispatcher;
  private final @NotNull NoteFailureReporter failureReporter;
  /**
   * Copy-on-write, so a listener can unregister while notifyRefresh's posted task is iterating.
   */
  private final @NotNull CopyOnWriteArrayList<NoteRefreshListener> refreshListeners = new CopyOnWriteArrayList<>();
  /**
   * Run id to the notes last written for that run; only non-external runs are put here, and
   * refresh and update are no-ops for runs absent from it.
   */
  private final @NotNull ConcurrentMap<String, RunNotes> activeRuns = new ConcurrentHashMap<>();

  /**
   * Hands container.getOrCreate a supplier keyed by this class, so the arguments only take effect
   * when the supplier is invoked and otherwise the existing instance is returned.
   */
  public static @NotNull AgentNoteWorkflow create(final @NotNull AgentRunRegistry container,
                                                  final @NotNull AgentSettings settings,
                                                  final @NotNull ClientEnvironmentFactory environmentFactory,
                                                  final @NotNull Executor executor,
                                                  final @Nullable GitNoteSink noteSink,
                                                  final @Nullable GitNoteStoreProvider noteStoreProvider,
                                                  final @NotNull Consumer<Runnable> uiDispatcher,
                                                  final @NotNull NoteFailureReporter failureReporter) {
    return container.getOrCreate(AgentNoteWorkflow.class,
      () -> new AgentNoteWorkflow(
        environmentFactory,
        executor,
        noteSink,
        noteStoreProvider,
        settings,
        uiDispatcher,
        failureReporter
      ));
  }

  /**
   * The returned reporter posts the error dialog through uiDispatcher, so it may be called from a
   * background thread; the dialog text appends AgentErrors.describe of the failure.
   */
  public static @NotNull NoteFailureReporter createFailureReporter(final @NotNull Shell frame,
                                                                   final @NotNull Consumer<Runnable> uiDispatcher) {
    return (run, error) ->
      uiDispatcher.accept(() ->
        Dialogs.showError(
          "sgAgentCliWorkflowNoteFailed",
          "Agent",
          "Failed to store Agent Git Note.",
          "NorteRex could not write the Git Note used to track this Agent run.\n\n"
            + AgentErrors.describe(error)
            + "\n\nFix the repository's Agent note refs manually and retry the command.",
          false,
          frame
        )
      );
  }

  /**
   * Static and independent of activeRuns: returns without writing when the registry holds a
   * non-external run with this id, otherwise adds the run's note to the store for root, so unknown
   * and external runs both get it.
   */
  public static void storeNoteIfAbsent(final @NotNull AgentRunRegistry container,
                                       final @NotNull GitNoteStoreProvider noteStoreProvider,
                                       final @NotNull Path root,
                                       final @NotNull String runId) {
    final AgentRunHandle activeRun = container.findRun(runId);
    if (activeRun != null && !activeRun.getRun().isExternal()) {
      return;
    }

    noteStoreProvider.updateStore(root, noteStore -> noteStore.add(AgentNotes.noteForRun(runId)));
  }

  private AgentNoteWorkflow(final @NotNull ClientEnvironmentFactory environmentFactory,
                            final @NotNull Executor executor,
                            final @Nullable GitNoteSink noteSink,
                            final @Nullable GitNoteStoreProvider noteStoreProvider,
                            final @NotNull AgentSettings settings,
                            final @NotNull Consumer<Runnable> uiDispatcher,
                            final @NotNull NoteFailureReporter failureReporter) {
    this.environmentFactory = environmentFactory;
    this.changeHandler = new AgentNoteChangeQueue(this, executor);
    this.noteSink = noteSink;
    this.noteStoreProvider = noteStoreProvider;
    this.settings = settings;
    this.uiDispatcher = uiDispatcher;
    this.failureReporter = failureReporter;
  }

  @Override
  public void handleChange(@NotNull AgentRunChange change) {
    // Only enqueues; no Git work happens on the caller's thread here.
    changeHandler.enqueue(change);
  }

  /**
   * The returned Runnable unregisters this listener; if the same listener was added twice, each
   * call removes only one entry.
   */
  public @NotNull Runnable addRefreshListener(final @NotNull NoteRefreshListener listener) {
    refreshListeners.add(listener);
    return () -> refreshListeners.remove(listener);
  }

  /**
   * Runs that don't use Git notes or whose target is not a RepositoryRunTarget are ignored
   * entirely, so none of the casts to RepositoryRunTarget below can fail.
   */
  void processChange(@NotNull AgentRunChange change) {
    final TrackedRun run = change.getRun();
    if (!run.usesGitNotes() || !(run.getTarget() instanceof RepositoryRunTarget wrapper)) {
      return;
    }

    boolean notifyRefresh = false;
    try {
      switch (change.getType()) {
        case REGISTERED -> {
          storeRunNotes(run);
          notifyRefresh = true;
        }
        case PUBLISHED -> {
          onPublished(run);
          notifyRefresh = true;
        }
        // These change types neither write notes nor trigger a refresh.
        case OUTPUT, SESSION, LIVE_CONTROL -> {}
        case CONTEXT -> {
          updateRunNotes(run);
          notifyRefresh = true;
        }
        case FINISHED -> {
          // Returns early because finishRun already notifies refresh listeners; falling through
          // would notify twice.
          finishRun(run, wrapper.getRoot());
          return;
        }
        // Removal only tells the sink; it does not trigger a listener refresh.
        case REMOVED -> removeRunNotes(run);
      }
    } catch (GitCommandException | RuntimeException ex) {
      // On any failure the run stops being tracked and the sink is told its known notes are gone,
      // then the failure is reported and logged; no refresh is sent.
      discardRunNotes(activeRuns.remove(run.getId()));
      failureReporter.report(run, ex);
      LOG.error("Failed to update Agent workflow note for run " + run.getId(), ex);
      return;
    }

    if (notifyRefresh) {
      notifyRefresh(wrapper.getRoot());
    }
  }

  /**
   * Writes every default note for the run, creating or updating each, mirrors them into the store,
   * and tracks them only for non-external runs. External runs still get their notes written and
   * stored, but are neither tracked nor announced to the sink.
   */
  private void storeRunNotes(final @NotNull TrackedRun run) throws GitCommandException {
    final RepositoryLocation root = ((RepositoryRunTarget) run.getTarget()).getRoot();
    final Path storageRoot = root.getPath();
    // The client environment is closed when the block ends, including when a write throws partway
    // through.
    try (final ClientEnvironment client = environmentFactory.createClientEnvironment(root)) {
      final GitNoteService service = new GitNoteService(client);
      final List<GitNote> notes = new ArrayList<>();
      for (final GitNote candidate : AgentNotes.defaultNotes(run)) {
        notes.add(mergeNote(
          service,
          candidate,
          toNoteState(run.getState()),
          AgentNotes.noteData(run, settings)
        ));
      }

      RunNotes runNotes = new RunNotes(notes);
      if (noteStoreProvider != null && storageRoot != null) {
        final GitNoteStore noteStore = noteStoreProvider.getStore(storageRoot);
        for (final GitNote note : notes) {
          noteStore.add(note);
        }
      }

      // Replaces any earlier entry for the same id, and announces every note again, including ones
      // that already existed.
      if (!run.isExternal()) {
        activeRuns.put(run.getId(), runNotes);
        notifyNotesAdded(notes);
      }
    }
  }

  /**
   * Publishing repeats the full registration write, so a published run's notes are re-merged and
   * re-announced.
   */
  private void onPublished(final @NotNull TrackedRun run) throws GitCommandException {
    storeRunNotes(run);
  }

  // Updates the note if it already exists, otherwise creates it.
  private @NotNull GitNote mergeNote(final @NotNull GitNoteService service,
                                     final @NotNull GitNote candidate,
                                     final @NotNull GitNoteState noteState,
                                     final @NotNull GitNoteData settings) throws GitCommandException {
    // Any GitCommandException from read is taken as "not found", so other read failures also lead
    // to a create; errors from create or update propagate.
    final GitNote existingNote;
    try {
      existingNote = service.read(candidate);
    } catch (GitCommandException notFound) {
      return service.create(candidate, noteState, settings, NoteWriteOptions.DEFAULT);
    }

    return service.update(existingNote, noteState, settings, NoteWriteOptions.DEFAULT);
  }

  /**
   * Rewrites each tracked note with the run's current state and data, keeping its ref; runs with
   * no tracked notes, which includes every external run, are skipped.
   */
  private void refreshRunNotes(final @NotNull TrackedRun run) throws GitCommandException {
    final RunNotes runNotes = activeRuns.get(run.getId());
    if (runNotes == null || runNotes.getNotes().isEmpty()) {
      return;
    }

    final RepositoryLocation root = ((RepositoryRunTarget) run.getTarget()).getRoot();
    final List<GitNote> updatedNotes = new ArrayList<>(runNotes.getNotes().size());
    try (final ClientEnvironment client = environmentFactory.createClientEnvironment(root)) {
      final GitNoteService service = new GitNoteService(client);
      for (final GitNote note : runNotes.getNotes()) {
        updatedNotes.add(service.update(
          note,
          toNoteState(run.getState()),
          AgentNotes.noteData(run, settings),
          NoteWriteOptions.DEFAULT
        ));
      }

      // Refs are unchanged here, so syncNotes removes nothing and only re-adds the notes when the
      // store lists this agent.
      syncNotes(root, run.getAgentName(), runNotes.getNotes(), updatedNotes);
    }

    // The map entry is replaced only after every update succeeds; if one throws, the old notes
    // stay until processChange's failure path removes the entry.
    activeRuns.put(run.getId(), runNotes.withNotes(updatedNotes));
  }

  /**
   * Handles context changes that may move notes to other refs. Same refs in the same order fall
   * back to a plain refresh; an empty target list leaves notes where they are; otherwise existing
   * notes are reused, moved or created per default note.
   */
  private void updateRunNotes(final @NotNull TrackedRun run) throws GitCommandException {
    final RunNotes runNotes = activeRuns.get(run.getId());
    if (runNotes == null || runNotes.getNotes().isEmpty()) {
      return;
    }

    // Example: tracked notes on [a, b] and target refs [a, b] take the refresh path, while [b, a]
    // is treated as a change.
    if (sameRefs(runNotes.getNotes(), run.getNoteRefs())) {
      refreshRunNotes(run);
      return;
    }

    final List<String> targetRefs = run.getNoteRefs();
    if (targetRefs.isEmpty()) {
      return;
    }

    final GitNoteData settings = AgentNotes.noteData(run, this.settings);
    final GitNoteState noteState = toNoteState(run.getState());
    final List<GitNote> defaultNotes = AgentNotes.defaultNotes(run);
    // The partition is keyed on getNoteRefs while the loop below walks defaultNotes and looks up
    // each by its own ref.
    final NotePartition partition = partitionNotes(runNotes.getNotes(), targetRefs);
    final List<GitNote> updatedNotes = new ArrayList<>(defaultNotes.size());
    final List<GitNote> added = new ArrayList<>();
    final List<GitNote> removed = new ArrayList<>();
    final RepositoryLocation root = ((RepositoryRunTarget) run.getTarget()).getRoot();
    try (final ClientEnvironment client = environmentFactory.createClientEnvironment(root)) {
      final GitNoteService service = new GitNoteService(client);
      // For each default note: an existing note already on its ref is updated in place; otherwise
      // a spare note is moved onto the ref; otherwise the note is merged from scratch. Example:
      // tracked [a, x], default notes a and b: a is updated, x is moved to b (b added, x removed).
      for (final GitNote targetNote : defaultNotes) {
        final GitNote exactNote = partition.takeExact(targetNote.getRef());
        if (exactNote != null) {
          updatedNotes.add(service.update(exactNote, noteState, settings, NoteWriteOptions.DEFAULT));
          continue;
        }

        final GitNote spareNote = partition.takeSpare();
        if (spareNote != null) {
          final GitNote movedNote = service.move(spareNote, targetNote.getRef(), noteState, settings, NoteWriteOptions.DEFAULT);
          updatedNotes.add(movedNote);
          added.add(movedNote);
          removed.add(spareNote);
          continue;
        }

        final GitNote createdNote = mergeNote(service, targetNote, noteState, settings);
        updatedNotes.add(createdNote);
        added.add(createdNote);
      }

      // Deletions come after all moves and creates, so a spare note is consumed by a move before
      // it can be deleted.
      for (final GitNote obsoleteNote : partition.getUnused()) {
        service.delete(obsoleteNote, NoteWriteOptions.DEFAULT);
        removed.add(obsoleteNote);
      }

      // Drops from the store any previous note whose ref is gone, such as x in the example above.
      syncNotes(root, run.getAgentName(), runNotes.getNotes(), updatedNotes);
    }

    // The map is updated before notifications are posted, and additions are announced before
    // removals.
    activeRuns.put(run.getId(), runNotes.withNotes(updatedNotes));
    notifyNotesAdded(added);
    notifyNotesRemoved(removed);
  }

  /**
   * Listeners are notified even when the run was not tracked and refresh did nothing; if refresh
   * throws, the exception skips this notification and reaches processChange's failure path.
   */
  private void finishRun(final @NotNull TrackedRun run,
                         final @NotNull RepositoryLocation root) throws GitCommandException {
    refreshRunNotes(run);
    notifyRefresh(root);
  }

  private void removeRunNotes(final @NotNull TrackedRun run) {
    // The entry is removed for every run, but only non-external runs announce removal to the sink;
    // external runs are never put, so their lookup normally yields null.
    final RunNotes runNotes = activeRuns.remove(run.getId());
    if (run.isExternal()) {
      return;
    }

    discardRunNotes(runNotes);
  }

  /**
   * Removals from the store happen for any previous ref missing from the current notes. Current
   * notes are re-added only when the store's "agent" names already contain this agent name.
   */
  private void syncNotes(final @NotNull RepositoryLocation root,
                         final @NotNull String agentName,
                         final @NotNull List<GitNote> previousNotes,
                         final @NotNull List<GitNote> currentNotes) throws GitCommandException {
    final Path storageRoot = root.getPath();
    if (noteStoreProvider == null || storageRoot == null) {
      return;
    }

    final GitNoteStore noteStore = noteStoreProvider.getStore(storageRoot);
    final boolean cacheAgent = noteStore.getNames("agent").contains(agentName);

    final Set<String> currentRefs = new HashSet<>();
    for (final GitNote currentNote : currentNotes) {
      currentRefs.add(currentNote.getRef());
    }

    for (final GitNote previousNote : previousNotes) {
      if (!currentRefs.contains(previousNote.getRef())) {
        noteStore.remove(previousNote);
      }
    }

    for (final GitNote currentNote : currentNotes) {
      if (cacheAgent) {
        noteStore.add(currentNote);
      }
    }
  }

  /**
   * Posts a single UI task that announces every note; skipped when there is no sink or nothing to
   * announce.
   */
  private void notifyNotesAdded(final @NotNull List<GitNote> notes) {
    if (noteSink == null || notes.isEmpty()) {
      return;
    }

    uiDispatcher.accept(() -> {
      for (final GitNote note : notes) {
        noteSink.noteAdded(note);
      }
    });
  }

  private void discardRunNotes(final @Nullable RunNotes runNotes) {
    if (runNotes == null) {
      return;
    }

    notifyNotesRemoved(runNotes.getNotes());
  }

  private void notifyNotesRemoved(final @NotNull List<GitNote> notes) {
    if (noteSink == null || notes.isEmpty()) {
      return;
    }

    uiDispatcher.accept(() -> {
      for (final GitNote note : notes) {
        noteSink.noteRemoved(note);
      }
    });
  }

  /**
   * The emptiness check is made at call time, but the listener list is read when the posted task
   * runs. A listener that throws is logged and the remaining listeners still run.
   */
  private void notifyRefresh(final @NotNull RepositoryLocation root) {
    if (refreshListeners.isEmpty()) {
      return;
    }

    uiDispatcher.accept(() -> {
      for (final NoteRefreshListener refreshListener : refreshListeners) {
        try {
          refreshListener.refresh(root);
        } catch (RuntimeException ex) {
          LOG.error("Failed to refresh Agent workflow note listener for root " + root.getDisplayName(), ex);
        }
      }
    });
  }

  /**
   * Cancelled runs are recorded with the same note state as failed ones; the exhaustive switch
   * stops compiling if a RunOutcome constant is added without a case here.
   */
  private static @NotNull GitNoteState toNoteState(final @NotNull RunOutcome state) {
    return switch (state) {
      case RUNNING -> GitNoteState.ACTIVE;
      case COMPLETED -> GitNoteState.COMPLETED;
      case FAILED, CANCELLED -> GitNoteState.FAILED;
    };
  }

  // True if the notes carry exactly the target refs, in the same order.
  private static boolean sameRefs(final @NotNull List<GitNote> existingNotes,
                                  final @NotNull List<String> targetRefs) {
    // Example: two notes against three refs fail here without comparing any ref.
    if (existingNotes.size() != targetRefs.size()) {
      return false;
    }

    for (int i = 0; i < existingNotes.size(); i++) {
      if (!existingNotes.get(i).getRef().equals(targetRefs.get(i))) {
        return false;
      }
    }

    return true;
  }

  // Splits existing notes into those already on a target ref (first one per ref) and the rest.
  private static @NotNull NotePartition partitionNotes(final @NotNull List<GitNote> existingNotes,
                                                       final @NotNull List<String> targetRefs) {
    // Used only for membership; it is never shrunk as matches are found.
    final Set<String> remainingTargetRefs = new LinkedHashSet<>(targetRefs);
    final Map<String, GitNote> exactMatches = new LinkedHashMap<>();
    final Deque<GitNote> spareNotes = new ArrayDeque<>();
    for (final GitNote existingNote : existingNotes) {
      // Example: existing [a, a, x] with targets [a, b] yields exact {a -> first a} and spares
      // [second a, x], in original order.
      if (remainingTargetRefs.contains(existingNote.getRef()) && !exactMatches.containsKey(existingNote.getRef())) {
        exactMatches.put(existingNote.getRef(), existingNote);
        continue;
      }

      spareNotes.addLast(existingNote);
    }

    return new NotePartition(exactMatches, spareNotes);
  }

}

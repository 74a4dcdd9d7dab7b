package norterex;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

/**
 * Hands run changes to the note workflow one at a time, in the order they came, on the executor.
 */
final class AgentNoteChangeQueue {
  private final @NotNull AgentNoteWorkflow workflow;
  private final @NotNull Executor executor;
  private final @NotNull Queue<AgentRunChange> changes = new ArrayDeque<>();
  private boolean draining;

  AgentNoteChangeQueue(final @NotNull AgentNoteWorkflow workflow, final @NotNull Executor executor) {
    this.workflow = workflow;
    this.executor = executor;
  }

  void enqueue(final @NotNull AgentRunChange change) {
    synchronized (this) {
      changes.add(change);
      // A drain is already scheduled or running and will poll this change too, so only one runs at
      // a time.
      if (draining) {
        return;
      }
      draining = true;
    }
    executor.execute(this::drain);
  }

  private void drain() {
    while (true) {
      final AgentRunChange change;
      synchronized (this) {
        change = changes.poll();
        // The flag is cleared under the same lock as the poll, so an enqueue either finds the
        // drain still going or schedules a new one.
        if (change == null) {
          draining = false;
          return;
        }
      }
      try {
        workflow.processChange(change);
      } catch (final RuntimeException ex) {
        // The flag stays set; the failing change is dropped and the rest go on in a fresh drain.
        executor.execute(this::drain); // the changes after this one are still handled, in their order
        throw ex;
      }
    }
  }
}

/*
 * Runs move detection in the background, gives the caller a snapshot after a bounded wait, and
 * later delivers the final blocks to the analyzer's consumer. Detection publishes partial lists
 * into currentBlocks. The final list is sent only after both detection has finished and a flush
 * has been requested, whichever comes later, and only if it differs from the snapshot. refine runs
 * at most once and waits until detection and the flush have both finished. cancel makes the
 * wrapped check throw and cancels both futures, which ends any waiting refinement without output.
 */
package norterex;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;

final class MatchSession {
    @NotNull
    final Object identity;
    @NotNull
    private final MoveSession sequencer;
    @NotNull
    private final CancellationCheck cancelCheck;
    private final Object lock = new Object();
    /**
     * Completed when detection ends, either normally or with a failure.
     */
    private final CompletableFuture<?> computed = new CompletableFuture<>();
    /**
     * Completed when the flush has run, or with the detection failure, so refinement starts only
     * after the final result has been delivered.
     */
    private final CompletableFuture<?> finished = new CompletableFuture<>();
    private volatile boolean cancelled;
    @NotNull
    private volatile List<MoveMatch> currentBlocks = List.of();
    /**
     * The list compute last handed out; a flush sends nothing when the final list equals it.
     */
    @NotNull
    private List<MoveMatch> lastBlocks = List.of();
    /**
     * The flags are guarded by lock. Detection sets ready, requestFlush sets flushRequested,
     * flushed makes the flush happen only once, and started makes refine run only once.
     */
    private boolean flushRequested;
    private boolean ready;
    private boolean flushed;
    private boolean started;
    final AsyncMoveAnalyzer context;

    MatchSession(AsyncMoveAnalyzer context, @NotNull Object identity, @NotNull DiffInput diffInput, @NotNull CancellationCheck check) {
        this.context = context;
        this.identity = identity;
        this.sequencer = new MoveSession(diffInput);
        // Checks this session's own cancel flag first, so cancel() stops detection even when the
        // caller's check would still pass.
        this.cancelCheck = i -> {
            if (this.cancelled) {
                throw new CancelledException();
            }
            check.checkCancelled(i);
        };
    }

    // Runs detection on a virtual thread and waits up to the configured time for it to finish.
    @SneakyThrows
    @NotNull
    final MoveAnalysis compute() {
        Thread.ofVirtual().start(() -> {
            try {
                // Each list published during detection replaces currentBlocks, so a snapshot taken
                // during the wait holds the latest partial result.
                this.sequencer.detect(this.cancelCheck, (Consumer<List>) blocks -> this.currentBlocks = blocks);
                // ready is set under the lock before the flush attempt, so a requestFlush that
                // arrives concurrently sees either the flag or the attempt.
                synchronized (this.lock) {
                    this.ready = true;
                }
                this.computed.complete(null);
                this.flushIfReady();
            } catch (CancelledException | CancellationException e) {
                this.computed.completeExceptionally(e);
                this.finished.completeExceptionally(e);
            } catch (RuntimeException | Error e) {
                this.computed.completeExceptionally(e);
                this.finished.completeExceptionally(e);
                // Both futures are completed before the exception is rethrown, so threads waiting
                // on them are released.
                throw e;
            }
        });
        try {
            // A timeout is not an error: compute then returns whatever partial blocks have been
            // published so far.
            this.computed.get(AsyncMoveAnalyzer.initialWaitProp.getValue(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException ignored) {
        } catch (InterruptedException e) {
            // Restores the interrupt flag and cancels the background work before reporting
            // cancellation.
            Thread.currentThread().interrupt();
            this.cancel();
            throw new CancelledException();
        } catch (ExecutionException e) {
            final Throwable cause = e.getCause();
            // Unwraps the detection failure so callers see the original exception, wrapping only
            // checked causes in DiffException.
            if (cause instanceof CancelledException cancelled) {
                throw cancelled;
            }
            if (cause instanceof RuntimeException r) {
                throw r;
            }
            if (cause instanceof Error err) {
                throw err;
            }
            throw new DiffException(cause);
        } catch (CancellationException e) {
            throw new CancelledException();
        }
        synchronized (this.lock) {
            // If detection had already finished, this snapshot is final, and the later flush finds
            // no difference and sends nothing.
            this.lastBlocks = this.currentBlocks;
            return new MoveAnalysis(this.identity, this.lastBlocks);
        }
    }

    final void requestFlush() {
        // Either this call or the end of detection triggers the flush, depending on which happens
        // last.
        synchronized (this.lock) {
            this.flushRequested = true;
        }
        this.flushIfReady();
    }

    private void flushIfReady() {
        final List list;
        synchronized (this.lock) {
            if (!this.flushRequested || !this.ready || this.flushed) {
                return;
            }
            this.flushed = true;
            // null means the final list equals the snapshot, so the consumer is not called again.
            list = this.currentBlocks.equals(this.lastBlocks) ? null : this.currentBlocks;
        }
        try {
            // The consumer runs outside the lock and is skipped after cancellation.
            if (list != null && !this.cancelled) {
                this.context.consumer.accept(new MoveAnalysis(this.identity, list));
            }
        } finally {
            // Completes even when nothing is sent or the consumer throws, so a pending refine can
            // go ahead.
            this.finished.complete(null);
        }
    }

    final void refine(@NotNull List list, @NotNull CancellationCheck check) {
        // Only the first call is used; later calls return immediately whatever list they pass.
        synchronized (this.lock) {
            if (this.started) {
                return;
            }
            this.started = true;
        }
        Thread.ofVirtual().start(() -> {
            try {
                // Failure or cancellation of either future ends refinement silently through the
                // exceptions caught below.
                this.computed.get();
                this.finished.get();
                // Stops refinement when either this session or the caller's refinement check is
                // cancelled.
                CancellationCheck combined = i -> {
                    this.cancelCheck.checkCancelled(i);
                    check.checkCancelled(i);
                };
                combined.checkCancelled(0);
                final List<MoveMatch> refined = this.sequencer.refine(list, combined);
                // Checked again after refining, so a cancellation during refinement prevents
                // delivery.
                combined.checkCancelled(0);
                this.context.consumer.accept(new MoveAnalysis(this.identity, refined));
            } catch (CancelledException | ExecutionException | CancellationException e) {
            } catch (InterruptedException e2) {
                Thread.currentThread().interrupt();
            }
        });
    }

    final void cancel() {
        this.cancelled = true;
        // Cancelling with false makes futures that are still pending complete with
        // CancellationException; futures already completed are left unchanged.
        this.computed.cancel(false);
        this.finished.cancel(false);
    }
}

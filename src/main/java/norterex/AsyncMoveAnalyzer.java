package norterex;

import com.syntevo.q.core.prop.IntProperty;

import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Move detection that runs in a {@link MatchSession}. A new {@link #analyze} call cancels the
 * previous session; {@link #onChanged} refines the session of the given identity,
 * {@link #cancelFor} flushes it and {@link #cancel} cancels it.
 */
public final class AsyncMoveAnalyzer extends MoveAnalyzer {

	static final IntProperty initialWaitProp = new InitialWaitMillisProp();

	/** Receives the computed move lists. */
	@NotNull
	final Consumer consumer;
	/** Guards {@code pending}. */
	private final Object lock = new Object();
	/** The session of the latest {@link #analyze} call, or {@code null}. */
	@Nullable
	private MatchSession pending;

	public AsyncMoveAnalyzer(@NotNull Consumer consumer) {
		this.consumer = consumer;
	}

	@NotNull
	@Override
	public MoveAnalysis analyze(@NotNull Object identity, @NotNull DiffInput input,
			@NotNull CancellationCheck cancelCheck) throws CancelledException {
		MatchSession session = new MatchSession(this, identity, input, cancelCheck);
		// Cancel the previous session and register this one under the lock.
		synchronized (lock) {
			// Checked before touching pending, so a cancelled caller leaves the previous session
			// registered and running.
			cancelCheck.checkCancelled(0);
			if (pending != null) {
				pending.cancel();
			}
			pending = session;
		}
		// Runs outside the lock, so cancel, cancelFor and onChanged can reach this session while
		// it computes.
		return session.compute();
	}

	@Override
	public void cancelFor(@NotNull Object identity) {
		MatchSession session = pendingFor(identity);
		if (session != null) {
			// off-thread, so the caller does not block
			Thread.ofVirtual().start(session::requestFlush);
		}
	}

	@Override
	public void onChanged(@NotNull Object identity, @NotNull List<TokenSource> sources,
			@NotNull CancellationCheck cancelCheck) {
		MatchSession session = pendingFor(identity);
		if (session != null && !sources.isEmpty()) {
			// Empty sources do nothing; the copy keeps later changes to the caller's list out of
			// the session.
			session.refine(List.copyOf(sources), cancelCheck);
		}
	}

	@Override
	public void cancel() {
		synchronized (lock) {
			if (pending != null) {
				pending.cancel();
				pending = null;
			}
		}
	}

	/** The pending session for {@code identity}, or {@code null} if none is registered. */
	@Nullable
	private MatchSession pendingFor(@NotNull Object identity) {
		synchronized (lock) {
			// Identity is compared by reference, so an equal but distinct object finds no session.
			return pending != null && pending.identity == identity ? pending : null;
		}
	}

}

/*
 * Adapts a cancellation check to a search policy: each poll checks with step 0 and turns a
 * cancellation into SearchAbort.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Stops a search when its computation is cancelled.
 */
final class CancelSearchPolicy implements SearchPolicy {

	@NotNull
	private final CancellationCheck cancellation;

	CancelSearchPolicy(@NotNull CancellationCheck cancellation) {
		this.cancellation = cancellation;
	}

	@Override
	public void poll() throws SearchAbort {
		try {
			cancellation.checkCancelled(0);
		}
		catch (CancelledException ex) {
			throw new SearchAbort();
		}
	}
}

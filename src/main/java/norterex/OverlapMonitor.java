package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Stops a longest-common-subsequence search once it can no longer match {@code required} symbols.
 */
final class OverlapMonitor {

	private final int required;
	@NotNull
	private final CancellationCheck cancellation;

	OverlapMonitor(int required, @NotNull CancellationCheck cancellation) {
		this.required = required;
		this.cancellation = cancellation;
	}

	/** Called with the most symbols the search can still match. */
	void check(int reachable) throws CancelledException {
		if (reachable < required) {
			throw new BudgetExceededException();
		}
		cancellation.checkCancelled(0);
	}
}

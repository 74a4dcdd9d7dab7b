package norterex;

/**
 * The work one sub-block search may do, counted in cells of the token grids it searches.
 */
final class WorkBudget {

	private static final long LIMIT = 200_000_000L;

	private long remaining = LIMIT;

	boolean exhausted() {
		return remaining <= 0;
	}

	/** Takes {@code amount} from the budget if it is left. */
	boolean tryConsume(long amount) {
		if (amount > remaining) {
			return false;
		}
		remaining -= amount;
		return true;
	}
}

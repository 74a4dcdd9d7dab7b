/*
 * A run's state; every value but RUNNING counts as finished.
 */
package norterex;

enum RunOutcome {
	RUNNING, COMPLETED, FAILED, CANCELLED;

	public boolean isRunning() {
		return this == RUNNING;
	}

	public boolean isFinished() {
		return this != RUNNING;
	}
}

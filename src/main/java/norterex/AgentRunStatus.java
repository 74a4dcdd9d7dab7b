package norterex;

/**
 * The state of an agent run as its status dot shows it.
 */
enum AgentRunStatus {
	/**
	 * STALE has no RunOutcome; the monitor's mapping never yields it.
	 */
	RUNNING, COMPLETED, STALE, FAILED, CANCELLED
}

package norterex;

/**
 * Handed in by whoever opens an agent tab; the tab keeps the latest one.
 */
interface AgentViewCallback {
}

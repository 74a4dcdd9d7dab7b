// Stand-in for NorteRex's agent history browser, whose snapshots and items an agent tab could open.
package norterex;

interface AgentSnapshot {
	AgentSnapshotSource getSource();
}

interface AgentSnapshotSource {
	Object getContext();
}

interface SgAgentConversation {
	RepositoryRef getRepository();
}

interface AgentItem {
}

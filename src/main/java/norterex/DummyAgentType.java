package norterex;

/**
 * An agent that runs no outside program and repeats what it is told: for trying the agent panel without an agent.
 */
final class DummyAgentType extends CliAgentType {
  /**
   * The only instance: the constructor is private.
   */
  static final DummyAgentType INSTANCE = new DummyAgentType();

  /** Whether the program offers it: the system property {@code ai.agent.dummy.enabled}. */
  static boolean ENABLED = Boolean.getBoolean("ai.agent.dummy.enabled");

  private DummyAgentType() {
    super("dummy", "Dummy", "AGENTS.md");
  }
}

package norterex;

/**
 * Claude Code, run as {@code claude -p} with stream-json in and out.
 */
final class ClaudeAgentType extends CliAgentType {
  static final ClaudeAgentType INSTANCE = new ClaudeAgentType();

  private ClaudeAgentType() {
    super("claude", "Claude", "CLAUDE.md");
  }
}

package norterex;

enum ItemKind {
	PROMPT, ASSISTANT_OUTPUT, REASONING, PLAN_UPDATE, WEB_SEARCH, MCP_TOOL, LAUNCHER, LAUNCH_PARAMETERS, STDERR,
	TERMINAL, OTHER, TOOL_USE, BASH, FILE_CHANGE;

	/** Whether the row's text is markdown written by the agent. */
	public boolean isMarkdown() {
		return switch (this) {
			case ASSISTANT_OUTPUT, REASONING, PLAN_UPDATE, WEB_SEARCH, MCP_TOOL -> true;
			default -> false;
		};
	}
}

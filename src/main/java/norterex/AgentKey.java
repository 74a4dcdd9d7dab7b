package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The id of a command or action. Placeholder until the agent-core part's AgentKey lands.
 */
public record AgentKey(@NotNull String key) {

	public static @NotNull AgentKey of(@NotNull String key) {
		return new AgentKey(key);
	}
}

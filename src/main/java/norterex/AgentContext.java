package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * An agent kind, known by its id.
 */
interface AgentContext {

	/**
	 * The key an AgentId carries for this kind; findAgent looks it up by it.
	 */
	@NotNull String agentId();
}

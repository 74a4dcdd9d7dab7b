package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * An agent's output reading, bound to the agent it reads for.
 */
interface AgentBinding extends ProviderOptions {
  @NotNull AgentBinding forContext(@NotNull AgentContext context);
}

package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Names an agent kind's setting in the launch parameters; the agent registry's backends provide it.
 */
@FunctionalInterface
interface AgentLabelSource {

	@NotNull String getLabel(@NotNull AgentContext context);
}

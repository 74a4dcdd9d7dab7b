/*
 * Declares the boolean property ai.agent.output.aggregateToolUses with default true, applied
 * without a restart.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.QPropDescB;

class DefaultFlagProp extends @QPropDescB(
		key = "ai.agent.output.aggregateToolUses",
		def = true,
		needsRestart = false,
		desc = "Whether consecutive tool uses of an agent are shown in one conversation item."
) BooleanProperty {
}

/*
 * Declares the integer property ai.agent.output.visibleToolUses with minimum 1 and default 5,
 * applied without a restart.
 */
package norterex;

import com.syntevo.q.core.prop.IntProperty;
import com.syntevo.q.core.prop.QPropDescI;

class DefaultLimitProp extends @QPropDescI(
		key = "ai.agent.output.visibleToolUses",
		min = 1,
		def = 5,
		needsRestart = false,
		desc = "Number of the most recent tool uses that the summary of grouped tool uses lists."
) IntProperty {
}

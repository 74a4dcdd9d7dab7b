/*
 * Declares the integer property ai.agent.output.maxItemRows with default 20, applied without a
 * restart.
 */
package norterex;

import com.syntevo.q.core.prop.IntProperty;
import com.syntevo.q.core.prop.QPropDescI;

class DefaultCountProp extends @QPropDescI(
		key = "ai.agent.output.maxItemRows",
		def = 20,
		needsRestart = false,
		desc = "Maximum line count of an in-progress focused conversation item that still starts expanded; zero or less means no limit."
) IntProperty {
}

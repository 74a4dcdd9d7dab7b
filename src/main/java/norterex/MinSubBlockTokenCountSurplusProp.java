/*
 * Declares an integer property, default 8, giving the minimum token-count surplus a modified block
 * side needs for sub-block detection.
 */
package norterex;

import com.syntevo.q.core.prop.IntProperty;
import com.syntevo.q.core.prop.QPropDescI;

class MinSubBlockTokenCountSurplusProp extends @QPropDescI(
		key = "changes.moveDetection.minSubBlockTokenCountSurplus",
		def = 8,
		needsRestart = false,
		desc = "Minimum token-count surplus required to consider a modified block side for moved sub-block detection."
) IntProperty {
}

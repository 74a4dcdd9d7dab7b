/*
 * Declares an integer property, default 24, giving the minimum token-weight surplus a modified
 * block side needs for sub-block detection.
 */
package norterex;

import com.syntevo.q.core.prop.IntProperty;
import com.syntevo.q.core.prop.QPropDescI;

class MinSubBlockTokenWeightSurplusProp extends @QPropDescI(
		key = "changes.moveDetection.minSubBlockTokenWeightSurplus",
		def = 24,
		needsRestart = false,
		desc = "Minimum token-weight surplus required to consider a modified block side for moved sub-block detection."
) IntProperty {
}

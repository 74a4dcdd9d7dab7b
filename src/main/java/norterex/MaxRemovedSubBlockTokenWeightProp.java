/*
 * Declares an integer property, default 100000, that limits the total token weight of the opposite
 * side in sub-block move detection.
 */
package norterex;

import com.syntevo.q.core.prop.IntProperty;
import com.syntevo.q.core.prop.QPropDescI;

class MaxRemovedSubBlockTokenWeightProp extends @QPropDescI(
		key = "changes.moveDetection.maxRemovedSubBlockTokenWeight",
		def = 100000,
		needsRestart = false,
		desc = "Maximum total token weight in the opposite modified block side considered for moved sub-block detection."
) IntProperty {
}

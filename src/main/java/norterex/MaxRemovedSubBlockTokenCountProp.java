/*
 * Declares an integer property, default 10000, that limits the token count of the opposite
 * modified block side in sub-block detection.
 */
package norterex;

import com.syntevo.q.core.prop.IntProperty;
import com.syntevo.q.core.prop.QPropDescI;

class MaxRemovedSubBlockTokenCountProp extends @QPropDescI(
		key = "changes.moveDetection.maxRemovedSubBlockTokenCount",
		def = 10000,
		needsRestart = false,
		desc = "Maximum number of tokens in the opposite modified block side considered for moved sub-block detection."
) IntProperty {
}

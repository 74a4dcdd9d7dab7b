/*
 * Declares an integer property, default 55 and at most 100, giving the similarity threshold below
 * which modified blocks count for move detection.
 */
package norterex;

import com.syntevo.q.core.prop.IntProperty;
import com.syntevo.q.core.prop.QPropDescI;

class ModifiedBlockSimilarityThresholdProp extends @QPropDescI(
		key = "changes.moveDetection.modifiedBlockDetectionSimilarityThreshold",
		max = 100,
		def = 55,
		needsRestart = false,
		desc = "Left-right similarity threshold below which modified blocks will be considered for moved detection."
) IntProperty {
}

/*
 * Integer setting, at least 1 and 40 by default, for the minimum total token weight on each side
 * of a moved sub-block.
 */
package norterex;

import com.syntevo.q.core.prop.QPropDescI;

class MinMovedSubBlockTokenWeightProp
        extends com.syntevo.q.core.prop.@QPropDescI(key = "changes.moveDetection.minMovedSubBlockTokenWeight", min = 1, def = 40, needsRestart = false, desc = "Minimum total token weight on either side of a moved sub-block.") IntProp {
}

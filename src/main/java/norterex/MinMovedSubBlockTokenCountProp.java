/*
 * Integer setting, at least 1 and 12 by default, for the minimum token count on each side of a
 * moved sub-block.
 */
package norterex;

import com.syntevo.q.core.prop.QPropDescI;

class MinMovedSubBlockTokenCountProp
        extends com.syntevo.q.core.prop.@QPropDescI(key = "changes.moveDetection.minMovedSubBlockTokenCount", min = 1, def = 12, needsRestart = false, desc = "Minimum number of tokens on either side of a moved sub-block.") IntProp {
}

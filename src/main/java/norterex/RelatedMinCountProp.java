/*
 * Integer setting, at least 1 and 12 by default: the fewest tokens on each side of a move from or
 * to a related file.
 */
package norterex;

import com.syntevo.q.core.prop.QPropDescI;

class RelatedMinCountProp
        extends com.syntevo.q.core.prop.@QPropDescI(key = "changes.moveDetection.minRelatedMovedTokenCount", min = 1, def = 12, needsRestart = false, desc = "Minimum number of tokens on either side of a block moved from or to a related file.") IntProp {
}

/*
 * Integer setting, at least 1 and 40 by default: the least token weight on each side of a
 * related-file move.
 */
package norterex;

import com.syntevo.q.core.prop.QPropDescI;

class RelatedMinWeightProp
        extends com.syntevo.q.core.prop.@QPropDescI(key = "changes.moveDetection.minRelatedMovedTokenWeight", min = 1, def = 40, needsRestart = false, desc = "Minimum token weight on either side of a block moved from or to a related file.") IntProp {
}

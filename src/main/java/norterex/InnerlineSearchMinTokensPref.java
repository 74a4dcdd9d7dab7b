/*
 * Integer preference with default 10000 and no upper bound; its description makes it the minimum
 * combined token count at which the distance threshold applies.
 */
package norterex;

import com.syntevo.q.core.prop.IntProperty;
import com.syntevo.q.core.prop.QPropDescI;

class InnerlineSearchMinTokensPref extends @QPropDescI(key = "compare.innerlineSearchDistanceThresholdMinTokens", def = 10000, desc = "The minimum combined undiscarded token count for which the inner-line search distance threshold applies.") IntProperty {
}

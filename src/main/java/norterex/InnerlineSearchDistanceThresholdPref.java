/*
 * Declares an integer preference with default 20 and upper bound 100 that limits how far
 * inner-line change detection searches, as a percentage of the combined token count.
 */
package norterex;

import com.syntevo.q.core.prop.IntProperty;
import com.syntevo.q.core.prop.QPropDescI;

class InnerlineSearchDistanceThresholdPref extends @QPropDescI(key = "compare.innerlineSearchDistanceThreshold", max = 100, def = 20, desc = "The maximum search distance (in percent of the combined undiscarded token count) up to which an inner-line change detection will continue. A value of 100 effectively disables this limit.") IntProperty {
}

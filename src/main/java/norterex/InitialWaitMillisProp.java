/*
 * Declares an integer property, default 100, that caps the wait in milliseconds for in-file move
 * detection before content is shown.
 */
package norterex;

import com.syntevo.q.core.prop.IntProperty;
import com.syntevo.q.core.prop.QPropDescI;

class InitialWaitMillisProp extends @QPropDescI(
		key = "changes.moveDetection.initialWaitMillis",
		def = 100,
		needsRestart = false,
		desc = "Maximum time in milliseconds to wait for in-file move detection before displaying content; remaining work continues asynchronously."
) IntProperty {
}

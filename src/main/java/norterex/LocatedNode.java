/*
 * Implemented by nodes that can report their NodeLocation.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

interface LocatedNode {
    @NotNull
    NodeLocation getNodeLocation();
}

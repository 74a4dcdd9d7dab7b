/*
 * A record that holds one list of InnerLineChange values.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

record InnerLineChanges(@NotNull List<InnerLineChange> changes) {
}

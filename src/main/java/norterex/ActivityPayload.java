/*
 * Describes an activity by its source id, kind, label and source status.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

record ActivityPayload(@NotNull String sourceId, @NotNull ActivityKind kind, @NotNull String label, @NotNull SourceStatus status) {
}

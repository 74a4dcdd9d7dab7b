/*
 * Carries one activity as a transcript item payload: its id, kind, label, source status and
 * optional text.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

record ActivityItem(@NotNull String id, @NotNull ActivityKind kind, @NotNull String label, @NotNull SourceStatus status,
                    @Nullable String text) implements TranscriptItem.Payload {
}

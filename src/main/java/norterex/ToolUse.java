/*
 * Carries one tool use as a transcript payload; its id component supplies the id that Payload
 * requires, and only the exit code may be null.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

record ToolUse(@NotNull String id, @NotNull ToolKind kind, @NotNull String name, @NotNull String input,
               @NotNull String output, @Nullable Integer exitCode, @NotNull SourceStatus status,
               boolean error) implements TranscriptItem.Payload {
}

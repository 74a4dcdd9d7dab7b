package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A tool call; its output is the section's lines. */
record ToolCallPayload(@NotNull String id, @NotNull ToolKind kind, @NotNull String name, @NotNull String input,
                       @Nullable Integer exitCode, @NotNull SourceStatus status, boolean error) {
}

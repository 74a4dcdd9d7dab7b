package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * How a tool use shows: its row kind, title, one-line summary and the input its text starts with.
 */
record ToolUseSummary(@NotNull ItemKind kind, @NotNull String title, @NotNull String summary, @NotNull String input) {
}

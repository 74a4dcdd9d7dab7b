package norterex;

import org.jetbrains.annotations.NotNull;

/** An agent message; its text is the section's lines. */
record AssistantText(@NotNull String id) {
}

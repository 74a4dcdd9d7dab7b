package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A run section that shows as an item of the conversation: an agent message, a tool use or an activity.
 */
record TranscriptItem(long sequence, @NotNull ItemStatus status, @NotNull Payload payload) {

	sealed interface Payload permits AssistantOutput, ToolUse, ActivityItem {
		@NotNull String id();
	}
}

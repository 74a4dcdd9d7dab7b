/*
 * A transcript item payload that holds an assistant's text under an id.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

record AssistantOutput(@NotNull String id, @NotNull String text) implements TranscriptItem.Payload {
}

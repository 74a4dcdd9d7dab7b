package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a panel session holds at one moment: its state, the saved prompts and the conversation so far.
 *
 * @param conversationId the conversation's id; not null when there is a conversation
 */
record SessionSnapshot(@NotNull AgentPanelState state, @NotNull List<PromptTemplate> prompts,
        @Nullable ConversationData conversation, @Nullable String conversationId) {
    @NotNull
    public AgentPanelState getState() {
        return state;
    }

    @NotNull
    public List<PromptTemplate> getPrompts() {
        return prompts;
    }

    @Nullable
    public ConversationData getConversation() {
        return conversation;
    }

    @Nullable
    public String getConversationId() {
        return conversationId;
    }
}

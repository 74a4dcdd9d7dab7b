package norterex;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The agent conversations of one repository, by conversation id, as their runs last left them.
 */
final class AgentSessionStore {
    @NotNull private final Path repositoryRoot;
    @NotNull private final Map<String, ConversationData> conversations = new ConcurrentHashMap<>();

    AgentSessionStore(@NotNull Path repositoryRoot) {
        this.repositoryRoot = repositoryRoot;
    }

    @NotNull
    public Path getRepositoryRoot() {
        return repositoryRoot;
    }

    public void save(@NotNull ConversationData conversation) {
        conversations.put(conversation.id(), conversation);
    }

    @Nullable
    public ConversationData find(@NotNull String conversationId) {
        return conversations.get(conversationId);
    }
}

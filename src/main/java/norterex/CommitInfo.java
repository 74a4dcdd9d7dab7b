package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A commit by its id; loaded once its subject is read.
 */
final class CommitInfo {
    private final String id;
    @Nullable
    private final String subject;

    CommitInfo(@NotNull String id, @Nullable String subject) {
        this.id = id;
        this.subject = subject;
    }

    @NotNull
    public String getId() {
        return id;
    }

    public boolean isLoaded() {
        return subject != null;
    }
}

package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * Where the agent sessions of a panel keep their work: the repository their agents run in.
 */
record AgentSessionStore(@NotNull Path repositoryRoot) {
}

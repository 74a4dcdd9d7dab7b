/*
 * Bundles the services a view needs, fixed at construction: the application context, the
 * repository registry, the executor for background work and the display of task progress. Each
 * getter returns the instance given to the constructor, so views handed the same AppServices share
 * the same services.
 */
package norterex;

import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

/**
 * The application's services that views share: its context, known repositories, background executor and
 * the progress display of background tasks.
 */
final class AppServices {
    @NotNull private final AppContext context;
    @NotNull private final RepositoryRegistry repositoryRegistry;
    @NotNull private final Executor executor;
    @NotNull private final TaskProgress progress;

    AppServices(@NotNull AppContext context, @NotNull RepositoryRegistry repositoryRegistry,
            @NotNull Executor executor, @NotNull TaskProgress progress) {
        this.context = context;
        this.repositoryRegistry = repositoryRegistry;
        this.executor = executor;
        this.progress = progress;
    }

    @NotNull
    public AppContext getContext() {
        return context;
    }

    @NotNull
    public RepositoryRegistry getRepositoryRegistry() {
        return repositoryRegistry;
    }

    @NotNull
    public Executor getExecutor() {
        return executor;
    }

    @NotNull
    public TaskProgress getProgress() {
        return progress;
    }
}

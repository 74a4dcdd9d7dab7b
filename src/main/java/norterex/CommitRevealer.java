package norterex;

import java.util.concurrent.Executor;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

final class CommitRevealer implements Revealer {
  @NotNull
  private final Supplier commitSupplier;
  @NotNull
  private final Executor executor;
  @NotNull
  private final LogWindowOpener agentLauncher;
  @NotNull
  private final TaskProgress progressListener;

  CommitRevealer(@NotNull Supplier commitSupplier,
      @NotNull Executor executor, @NotNull LogWindowOpener agentLauncher,
      @NotNull TaskProgress progressListener) {
    this.commitSupplier = commitSupplier;
    this.executor = executor;
    this.agentLauncher = agentLauncher;
    this.progressListener = progressListener;
  }

  @Override
  public void reveal(@NotNull RevealTarget contextId) {
    RepositoryRef repo = (RepositoryRef) commitSupplier.get();
    if (repo == null) {
      return;
    }
    BackgroundTaskRunner session = new BackgroundTaskRunner(executor,
        DefaultErrorHandler.INSTANCE, DefaultTaskListener.INSTANCE, progressListener);
    agentLauncher.openAndReveal(new RepositoryScope(repo, ScopeKind.PRIMARY),
        RevealTargets.from(contextId), session, progressListener);
  }
}

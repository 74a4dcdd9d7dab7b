/*
 * Reveals a target in the log window for the repository supplied at call time, and does nothing
 * when the supplier returns null. Each reveal builds a fresh BackgroundTaskRunner over the given
 * executor with default error and task handlers and the shared progress listener. It then opens
 * the log window scoped to that repository as the primary scope.
 */
package norterex;

import java.util.concurrent.Executor;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

final class CommitRevealer implements Revealer {
  @NotNull
  private final Supplier repositorySupplier;
  @NotNull
  private final Executor executor;
  @NotNull
  private final LogWindowOpener logWindow;
  @NotNull
  private final TaskProgress progressListener;

  CommitRevealer(@NotNull Supplier repositorySupplier,
      @NotNull Executor executor, @NotNull LogWindowOpener logWindow,
      @NotNull TaskProgress progressListener) {
    this.repositorySupplier = repositorySupplier;
    this.executor = executor;
    this.logWindow = logWindow;
    this.progressListener = progressListener;
  }

  @Override
  public void reveal(@NotNull RevealTarget target) {
    RepositoryRef repo = (RepositoryRef) repositorySupplier.get();
    if (repo == null) {
      return;
    }
    BackgroundTaskRunner runner = new BackgroundTaskRunner(executor,
        DefaultErrorHandler.INSTANCE, DefaultTaskListener.INSTANCE, progressListener);
    logWindow.openAndReveal(new RepositoryScope(repo, ScopeKind.PRIMARY),
        RevealTargets.from(target), runner, progressListener);
  }
}

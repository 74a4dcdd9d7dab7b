// Stand-in for NorteRex's log window, which a revealed commit opens, and the task plumbing it runs on.
// LogWindowStandIn only records where it was asked to reveal what.
package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

interface LogWindowOpener {
	void openAndReveal(RepositoryScope scope, RevealTargets targets, BackgroundTaskRunner runner, TaskProgress progress);
}

final class LogWindowStandIn implements LogWindowOpener {
	final List<RepositoryScope> scopes = new ArrayList<>();
	final List<RevealTargets> revealed = new ArrayList<>();

	@Override
	public void openAndReveal(RepositoryScope scope, RevealTargets targets, BackgroundTaskRunner runner,
			TaskProgress progress) {
		scopes.add(scope);
		revealed.add(targets);
	}
}

record RepositoryScope(RepositoryRef repository, ScopeKind kind) {
}

enum ScopeKind {
	PRIMARY
}

record RevealTargets(List<RevealTarget> targets) {
	static RevealTargets from(RevealTarget target) {
		return new RevealTargets(List.of(target));
	}
}

record BackgroundTaskRunner(Executor executor, DefaultErrorHandler errors, DefaultTaskListener listener,
		TaskProgress progress) {
}

enum DefaultErrorHandler {
	INSTANCE
}

enum DefaultTaskListener {
	INSTANCE
}

// Stand-in for NorteRex's log window, which a revealed commit opens, and the task plumbing it runs on.
// LogWindowStandIn opens a plain window naming the revealed commit and its repository.
package norterex;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

interface LogWindowOpener {
	void openAndReveal(RepositoryScope scope, RevealTargets targets, BackgroundTaskRunner runner, TaskProgress progress);
}

final class LogWindowStandIn implements LogWindowOpener {
	@Override
	public void openAndReveal(RepositoryScope scope, RevealTargets targets, BackgroundTaskRunner runner,
			TaskProgress progress) {
		Shell window = new Shell(Display.getCurrent(), SWT.DIALOG_TRIM | SWT.RESIZE);
		window.setText("Log - " + targets.targets().stream().map(RevealTarget::commitId).collect(Collectors.joining(", "))
				+ " in " + scope.repository().getRootPath());
		window.open();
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

// Stand-ins for the larger NorteRex program's services that ActionRegistrar is handed or builds for a window: its
// environment, repositories, bindings, panels, hooks, licensing, toolbar and handlers. None of them does work here.
package norterex;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

interface UiExecutor extends Executor {
}

class Env {
	private final UiExecutor uiExecutor;

	Env(@NotNull UiExecutor uiExecutor) {
		this.uiExecutor = uiExecutor;
	}

	UiExecutor getUiExecutor() {
		return uiExecutor;
	}

	DialogFactory getDialogFactory() {
		return new DialogFactory();
	}

	ProgressService getProgressService() {
		return new ProgressService();
	}

	Diagnostics getDiagnostics() {
		return new Diagnostics();
	}
}

class ActiveRepository {
	private final Path directory;

	ActiveRepository(@NotNull Path directory) {
		this.directory = directory;
	}

	Path getDirectory() {
		return directory;
	}

	// Reloads what the window shows of a commit's files.
	void refresh(@NotNull Object commitId, @NotNull Collection<?> files) {
	}
}

class RepositoryProvider {
	@Nullable
	private final ActiveRepository repository;

	RepositoryProvider(@Nullable ActiveRepository repository) {
		this.repository = repository;
	}

	@Nullable ActiveRepository getActiveRepository() {
		return repository;
	}

	@Nullable ActiveRepository findRepository(boolean activeOnly) {
		return repository;
	}
}

class BindingSet {
	private final Binder binder = new Binder();

	TreeBindings getTreeBindings() {
		return new TreeBindings();
	}

	SelectionBindings getSelectionBindings() {
		return new SelectionBindings();
	}

	SearchState getSearchState() {
		return new SearchState();
	}

	Binder getBinder() {
		return binder;
	}

	void registerActions(RepositoryProvider repositories, BiConsumer<AgentKey, Action> register) {
	}

	void attach(ActionMap actions) {
	}

	void refresh() {
	}
}

class Binder {
	interface SelectionListener {
		void selectionChanged(@Nullable Object source, @Nullable Commit commit, @NotNull Collection<?> files, @Nullable Object stash);
	}

	static class Commit {
		private final String id;

		Commit(@NotNull String id) {
			this.id = id;
		}

		String getId() {
			return id;
		}
	}

	void addSelectionListener(@NotNull SelectionListener listener, boolean immediate) {
	}
}

class ExtraBindings {
	Action getFocusAction() {
		return new Action("Focus Filter", false);
	}

	void attach(ActionMap actions) {
	}

	void refresh() {
	}
}

class Hooks {
	void registerActions(BiConsumer<AgentKey, Action> register, ActionMap actions) {
	}
}

class Lifecycle {
	private final List<Consumer<Object>> listeners = new ArrayList<>();
	private boolean enabled;

	Lifecycle(boolean enabled) {
		this.enabled = enabled;
	}

	boolean isEnabled() {
		return enabled;
	}

	void setEnabled(boolean enabled) {
		this.enabled = enabled;
		listeners.forEach(listener -> listener.accept(this));
	}

	void addListener(@NotNull Consumer<Object> listener) {
		listeners.add(listener);
	}
}

class Panels {
	Action getMaximizeAction() {
		return new Action("Maximize View", false);
	}

	Action getRestoreAction() {
		return new Action("Restore Views", false);
	}

	Action getViewAction(@NotNull String view) {
		return new Action(Character.toUpperCase(view.charAt(0)) + view.substring(1) + " View", false);
	}
}

class BranchTabs extends Panels {
	Action getToggleAction() {
		return new Action("Toggle Perspective", false);
	}

	Action getPerspectiveAction(@NotNull String perspective) {
		return new Action("Perspective " + perspective, false);
	}
}

class ChangesTabs extends Panels {
	Action getToggleAction() {
		return new Action("Toggle Perspective", false);
	}
}

// No licence is granted here: review features stay unlicensed.
class Licensing {
	License getLicense() {
		return new License();
	}
}

class License {
	boolean isReviewLicensed() {
		return false;
	}
}

class CommitSource {
	Object getFilter() {
		return new Object();
	}

	TreeGroups getGroups() {
		return new TreeGroups();
	}
}

class Exporter {
	Action createAction() {
		return new Action("Export", false);
	}

	void export(Recorder recorder, ActionMap actions) {
	}
}

class Recorder {
	void add(AgentKey key) {
	}
}

class Wrapper {
	final Object content;

	Wrapper(Object content) {
		this.content = content;
	}
}

class Applier {
	static boolean debugEnabled;

	void apply() {
	}
}

class InstallInfo {
	static boolean isManagedInstall() {
		return false;
	}
}

class AnnotateSupport {
	static final boolean enabled = true;
}

class Logging {
	static final Log log = LogFactory.getLog("norterex");
}

class ToolbarSupport {
	ToolbarSupport(Object... args) {
	}

	void detach() {
	}

	void update(@Nullable Event event, @NotNull EventData data) {
	}

	void close() {
	}
}

class ResourceBag {
	void set(@Nullable Object resource) {
	}
}

class RefreshHandler {
	RefreshHandler(Object... args) {
	}

	Runnable createTask(@NotNull Object commitId, @NotNull Collection<?> files, @NotNull ActiveRepository repository) {
		return () -> repository.refresh(commitId, files);
	}
}

interface Attachable {
	void attach(ActionMap actions, Object binding);
}

interface View {
}

interface CommandHandler {
}

class RepositoryView implements View { RepositoryView(Object... args) {} }
class RepositoryCommandHandler implements CommandHandler { RepositoryCommandHandler(Object... args) {} }
class ConflictSolver { ConflictSolver(Object... args) {} }
class CommandPalette { CommandPalette(Object... args) {} }
class MergeOptions { MergeOptions(Object... args) {} }
class ResetOptions { ResetOptions(Object... args) {} }
class Owner {}
class FrameOwner extends Owner {}
class Conf {}
class Services {}
class Prompts {}
class Timer {}
class FileDialogs {}
class Reporter {}
class RepoStore {}
class Locks {}
class CommitStore {}
class ActionFilter {}
class FileSource {}
class Feature {}
class Cache {}
class Diffs {}
class Stashes {}
class Workspace {}
class ReviewSource {}
class ReviewFeatures {}
class Options {}
class Model {}
class Event {}
class EventData {}
class Workbench {}
class ViewState {}
class ToolbarFactory {}
class DialogFactory {}
class ProgressService {}
class Diagnostics {}
class SearchState {}
class TreeBindings {}
class SelectionBindings {}
class TreeGroups {}

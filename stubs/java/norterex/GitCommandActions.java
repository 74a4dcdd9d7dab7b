// Stand-ins for the Git commands behind ActionRegistrar's actions (clone, commit, merge, rebase, stash, worktrees,
// bisect, hosting, review, ...): the larger NorteRex program. Each is registered under its id and its label (its class
// name in words) and stays disabled; it does no Git work.
package norterex;

import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

class StandInAction extends Action {
	// How often the action was asked to run; it does nothing else.
	int runs;

	StandInAction(Object... args) {
		super(null, false);
	}

	@Override
	public void run() {
		runs++;
	}
}

class ActionBuilder {
	final String label;

	ActionBuilder(@NotNull String label) {
		this.label = label;
	}

	ActionBuilder(Object... args) {
		this.label = Action.labelOf(getClass());
	}
}

class BuilderAction extends Action {
	BuilderAction(@NotNull ActionBuilder builder, @NotNull RepositoryProvider repositories) {
		super(builder.label, false);
	}
}

class AccountSource extends StandInAction {
	AccountSource(Supplier<Recorder> accounts) {
	}
}

class ToolbarCustomizeAction extends StandInAction {
	ToolbarCustomizeAction(Object settings, Supplier<?> actions, Object owner, Object name, Object factory, Object executor, Supplier<?> section) {
	}
}

class ReportBugAction extends StandInAction {
	ReportBugAction(Object log, Object logSettings, Object logFiles, Object reporter, Object executor, Supplier<?> directory) {
	}
}

class ScanAction extends StandInAction {
	ScanAction(Object repositories, Object commitSource, Object window, Object log, Supplier<?> current) {
	}
}

class DebugDumpAction extends StandInAction {
	DebugDumpAction(Supplier<?> repository, Supplier<?> diagnostics) {
	}
}

class SearchAction extends StandInAction {
	static final AgentKey ID = AgentKey.of("edit.search");

	SearchAction(Object... args) {
	}
}

class AddRepositoryAction extends StandInAction { AddRepositoryAction(Object... args) {} }
class AddToTreeAction extends StandInAction { AddToTreeAction(Object... args) {} }
class AssumeUnchangedAction extends StandInAction { AssumeUnchangedAction(Object... args) {} }
class BlameAction extends StandInAction { BlameAction(Object... args) {} }
class BranchCompareAction extends StandInAction { BranchCompareAction(Object... args) {} }
class BranchMenuAction extends StandInAction { BranchMenuAction(Object... args) {} }
class CompareAction extends StandInAction { CompareAction(Object... args) {} }
class ConflictSolverAction extends StandInAction { ConflictSolverAction(Object... args) {} }
class CopyPathAction extends StandInAction { CopyPathAction(Object... args) {} }
class CreateGroupAction extends StandInAction { CreateGroupAction(Object... args) {} }
class DebugRepositoryAction extends StandInAction { DebugRepositoryAction(Object... args) {} }
class DebugStateAction extends StandInAction { DebugStateAction(Object... args) {} }
class DeleteGroupAction extends StandInAction { DeleteGroupAction(Object... args) {} }
class DiscardSelectionAction extends StandInAction { DiscardSelectionAction(Object... args) {} }
class ExternalToolsAction extends StandInAction { ExternalToolsAction(Object... args) {} }
class FeatureToggleAction extends StandInAction { FeatureToggleAction(Object... args) {} }
class FetchAction extends StandInAction { FetchAction(Object... args) {} }
class FileLogAction extends StandInAction { FileLogAction(Object... args) {} }
class GraphOptionsAction extends StandInAction { GraphOptionsAction(Object... args) {} }
class HistoryAction extends StandInAction { HistoryAction(Object... args) {} }
class LockAction extends StandInAction { LockAction(Object... args) {} }
class LockStatusAction extends StandInAction { LockStatusAction(Object... args) {} }
class LogScopeAction extends StandInAction { LogScopeAction(Object... args) {} }
class ManagementMenus extends StandInAction { ManagementMenus(Object... args) {} }
class MemoryInfoAction extends StandInAction { MemoryInfoAction(Object... args) {} }
class MenuCustomizeAction extends StandInAction { MenuCustomizeAction(Object... args) {} }
class MoveFileAction extends StandInAction { MoveFileAction(Object... args) {} }
class MoveToGroupAction extends StandInAction { MoveToGroupAction(Object... args) {} }
class OpenRepositoryAction extends StandInAction { OpenRepositoryAction(Object... args) {} }
class ProjectLogAction extends StandInAction { ProjectLogAction(Object... args) {} }
class PullAction extends StandInAction { PullAction(Object... args) {} }
class PushAction extends StandInAction { PushAction(Object... args) {} }
class QuickFindAction extends StandInAction { QuickFindAction(Object... args) {} }
class RefreshStatusAction extends StandInAction { RefreshStatusAction(Object... args) {} }
class RefreshTreeAction extends StandInAction { RefreshTreeAction(Object... args) {} }
class RenameAction extends StandInAction { RenameAction(Object... args) {} }
class RenameGroupAction extends StandInAction { RenameGroupAction(Object... args) {} }
class RepositoryMenuAction extends StandInAction { RepositoryMenuAction(Object... args) {} }
class RepositorySettingsAction extends StandInAction { RepositorySettingsAction(Object... args) {} }
class ResolveAction extends StandInAction { ResolveAction(Object... args) {} }
class ReviewDebugAction extends StandInAction { ReviewDebugAction(Object... args) {} }
class ReviewListAction extends StandInAction { ReviewListAction(Object... args) {} }
class ReviewSettingsAction extends StandInAction { ReviewSettingsAction(Object... args) {} }
class ReviewStartAction extends StandInAction { ReviewStartAction(Object... args) {} }
class SaveAsAction extends StandInAction { SaveAsAction(Object... args) {} }
class ScopeResetAction extends StandInAction { ScopeResetAction(Object... args) {} }
class SearchCommitsAction extends StandInAction { SearchCommitsAction(Object... args) {} }
class SelectCommitAction extends StandInAction { SelectCommitAction(Object... args) {} }
class ShowInFolderAction extends StandInAction { ShowInFolderAction(Object... args) {} }
class StageSelectionAction extends StandInAction { StageSelectionAction(Object... args) {} }
class SyncAction extends StandInAction { SyncAction(Object... args) {} }
class TreeFilterAction extends StandInAction { TreeFilterAction(Object... args) {} }
class TreeMenuAction extends StandInAction { TreeMenuAction(Object... args) {} }
class UnlockAction extends StandInAction { UnlockAction(Object... args) {} }
class UnstageSelectionAction extends StandInAction { UnstageSelectionAction(Object... args) {} }
class UpdateCheckAction extends StandInAction { UpdateCheckAction(Object... args) {} }
class ViewFileAction extends StandInAction { ViewFileAction(Object... args) {} }
class WhatsNewAction extends StandInAction { WhatsNewAction(Object... args) {} }
class WorkspaceAction extends StandInAction { WorkspaceAction(Object... args) {} }

class AddRemoteBuilder extends ActionBuilder { AddRemoteBuilder(Object... args) {} }
class AddTagBuilder extends ActionBuilder { AddTagBuilder(Object... args) {} }
class AnnotateBuilder extends ActionBuilder { AnnotateBuilder(Object... args) {} }
class ApplyPatchBuilder extends ActionBuilder { ApplyPatchBuilder(Object... args) {} }
class ArchiveBuilder extends ActionBuilder { ArchiveBuilder(Object... args) {} }
class BisectBadBuilder extends ActionBuilder { BisectBadBuilder(Object... args) {} }
class BisectGoodBuilder extends ActionBuilder { BisectGoodBuilder(Object... args) {} }
class BisectResetBuilder extends ActionBuilder { BisectResetBuilder(Object... args) {} }
class BisectSkipBuilder extends ActionBuilder { BisectSkipBuilder(Object... args) {} }
class BisectStartBuilder extends ActionBuilder { BisectStartBuilder(Object... args) {} }
class ChangeFileModeBuilder extends ActionBuilder { ChangeFileModeBuilder(Object... args) {} }
class CheckoutBuilder extends ActionBuilder { CheckoutBuilder(Object... args) {} }
class CheckoutCommitBuilder extends ActionBuilder { CheckoutCommitBuilder(Object... args) {} }
class CherryPickBuilder extends ActionBuilder { CherryPickBuilder(Object... args) {} }
class CleanBuilder extends ActionBuilder { CleanBuilder(Object... args) {} }
class ConfigEditorBuilder extends ActionBuilder { ConfigEditorBuilder(Object... args) {} }
class ConflictDiffBuilder extends ActionBuilder { ConflictDiffBuilder(Object... args) {} }
class CreateBranchBuilder extends ActionBuilder { CreateBranchBuilder(Object... args) {} }
class CreatePullRequestBuilder extends ActionBuilder { CreatePullRequestBuilder(Object... args) {} }
class DeleteBranchBuilder extends ActionBuilder { DeleteBranchBuilder(Object... args) {} }
class DeleteTagBuilder extends ActionBuilder { DeleteTagBuilder(Object... args) {} }
class DiffAlternateBuilder extends ActionBuilder { DiffAlternateBuilder(Object... args) {} }
class DiffBuilder extends ActionBuilder { DiffBuilder(Object... args) {} }
class DiffMenuBuilder extends ActionBuilder { DiffMenuBuilder(Object... args) {} }
class DiffReviewBuilder extends ActionBuilder { DiffReviewBuilder(Object... args) {} }
class DropCommitBuilder extends ActionBuilder { DropCommitBuilder(Object... args) {} }
class DropCommitsBuilder extends ActionBuilder { DropCommitsBuilder(Object... args) {} }
class EditBuilder extends ActionBuilder { EditBuilder(Object... args) {} }
class EditIgnoreBuilder extends ActionBuilder { EditIgnoreBuilder(Object... args) {} }
class EditRemoteBuilder extends ActionBuilder { EditRemoteBuilder(Object... args) {} }
class ExternalDiffBuilder extends ActionBuilder { ExternalDiffBuilder(Object... args) {} }
class FastForwardMergeBuilder extends ActionBuilder { FastForwardMergeBuilder(Object... args) {} }
class FileHistoryBuilder extends ActionBuilder { FileHistoryBuilder(Object... args) {} }
class FileLogScopeBuilder extends ActionBuilder { FileLogScopeBuilder(Object... args) {} }
class FixupBuilder extends ActionBuilder { FixupBuilder(Object... args) {} }
class GarbageCollectBuilder extends ActionBuilder { GarbageCollectBuilder(Object... args) {} }
class HardResetBuilder extends ActionBuilder { HardResetBuilder(Object... args) {} }
class HistoryAlternateBuilder extends ActionBuilder { HistoryAlternateBuilder(Object... args) {} }
class HistoryBuilder extends ActionBuilder { HistoryBuilder(Object... args) {} }
class HistoryMenuBuilder extends ActionBuilder { HistoryMenuBuilder(Object... args) {} }
class HostingIntegrationBuilder extends ActionBuilder { HostingIntegrationBuilder(Object... args) {} }
class IndexEditorBuilder extends ActionBuilder { IndexEditorBuilder(Object... args) {} }
class InitRepositoryBuilder extends ActionBuilder { InitRepositoryBuilder(Object... args) {} }
class InvestigateBuilder extends ActionBuilder { InvestigateBuilder(Object... args) {} }
class MergeBuilder extends ActionBuilder { MergeBuilder(Object... args) {} }
class ModifyCommitBuilder extends ActionBuilder { ModifyCommitBuilder(Object... args) {} }
class OpenBuilder extends ActionBuilder { OpenBuilder(Object... args) {} }
class OpenExternallyBuilder extends ActionBuilder { OpenExternallyBuilder(Object... args) {} }
class OpenFileBuilder extends ActionBuilder { OpenFileBuilder(Object... args) {} }
class OpenOnHostBuilder extends ActionBuilder { OpenOnHostBuilder(Object... args) {} }
class PushBranchBuilder extends ActionBuilder { PushBranchBuilder(Object... args) {} }
class RebaseBuilder extends ActionBuilder { RebaseBuilder(Object... args) {} }
class RemoteUrlBuilder extends ActionBuilder { RemoteUrlBuilder(Object... args) {} }
class RemoveRemoteBuilder extends ActionBuilder { RemoveRemoteBuilder(Object... args) {} }
class RenameBranchBuilder extends ActionBuilder { RenameBranchBuilder(Object... args) {} }
class ResetBuilder extends ActionBuilder { ResetBuilder(Object... args) {} }
class RevertBuilder extends ActionBuilder { RevertBuilder(Object... args) {} }
class RevertFileBuilder extends ActionBuilder { RevertFileBuilder(Object... args) {} }
class ReviewCommitBuilder extends ActionBuilder { ReviewCommitBuilder(Object... args) {} }
class ReviewRangeBuilder extends ActionBuilder { ReviewRangeBuilder(Object... args) {} }
class SquashBuilder extends ActionBuilder { SquashBuilder(Object... args) {} }
class StashApplyBuilder extends ActionBuilder { StashApplyBuilder(Object... args) {} }
class StashDropBuilder extends ActionBuilder { StashDropBuilder(Object... args) {} }
class StashRenameBuilder extends ActionBuilder { StashRenameBuilder(Object... args) {} }
class StashSaveBuilder extends ActionBuilder { StashSaveBuilder(Object... args) {} }
class SubmoduleUpdateBuilder extends ActionBuilder { SubmoduleUpdateBuilder(Object... args) {} }
class SwitchRepositoryBuilder extends ActionBuilder { SwitchRepositoryBuilder(Object... args) {} }
class UndoLastCommitBuilder extends ActionBuilder { UndoLastCommitBuilder(Object... args) {} }
class WorktreeAddBuilder extends ActionBuilder { WorktreeAddBuilder(Object... args) {} }
class WorktreeLockBuilder extends ActionBuilder { WorktreeLockBuilder(Object... args) {} }
class WorktreeMoveBuilder extends ActionBuilder { WorktreeMoveBuilder(Object... args) {} }
class WorktreeOpenBuilder extends ActionBuilder { WorktreeOpenBuilder(Object... args) {} }
class WorktreePruneBuilder extends ActionBuilder { WorktreePruneBuilder(Object... args) {} }
class WorktreeRemoveBuilder extends ActionBuilder { WorktreeRemoveBuilder(Object... args) {} }
class WorktreeUnlockBuilder extends ActionBuilder { WorktreeUnlockBuilder(Object... args) {} }

class WorkingTreeActions {
	static Action createStage(Object... args) { return new Action("Stage", false); }
	static Action createUnstage(Object... args) { return new Action("Unstage", false); }
	static Action createDiscard(Object... args) { return new Action("Discard", false); }
	static Action createIgnore(Object... args) { return new Action("Ignore", false); }
	static Action createRemove(Object... args) { return new Action("Remove", false); }
	static Action createDelete(Object... args) { return new Action("Delete", false); }
	static Action createCommit(Object... args) { return new Action("Commit", false); }
	static Action createAmendCommit(Object... args) { return new Action("Amend Commit", false); }
}

class RefreshActions {
	static Action createRefresh(Object... args) { return new Action("Refresh", false); }
	static Action createRefreshAll(Object... args) { return new Action("Refresh All", false); }
	static Action createRescan(Object... args) { return new Action("Rescan", false); }
}

class ScopeActions {
	static Action createShowAll(Object... args) { return new Action("Show All", false); }
	static Action createShowCurrent(Object... args) { return new Action("Show Current", false); }
}

class NavigationActions {
	static Action createBack(Object... args) { return new Action("Back", false); }
	static Action createForward(Object... args) { return new Action("Forward", false); }
	static Action createUp(Object... args) { return new Action("Up", false); }
}

class CloneActions {
	static Action create(Object... args) { return new Action("Clone", false); }
}

class GitSettingsActions {
	static Action create(Object... args) { return new Action("Git Settings", false); }
}

class LogWindowActions {
	static Action create(Object... args) { return new Action("Log Window", false); }
}

class JumpActions {
	static Action createJumpMenu(Object... args) { return new Action("Jump", false); }
	static ActionBuilder createJumpBuilder(Object... args) { return new ActionBuilder("Jump To"); }
}

class HostingBuilders {
	static ActionBuilder forClone(Object... args) { return new ActionBuilder("Clone from Hosting"); }
	static ActionBuilder forCreate(Object... args) { return new ActionBuilder("Create on Hosting"); }
}

class MarkResolvedBuilders {
	static ActionBuilder create(Object... args) { return new ActionBuilder("Mark Resolved"); }
}

class InteractiveRebaseBuilders {
	static ActionBuilder createEdit(Object... args) { return new ActionBuilder("Edit Commits"); }
	static ActionBuilder createSquash(Object... args) { return new ActionBuilder("Squash Commits"); }
	static ActionBuilder createReorder(Object... args) { return new ActionBuilder("Reorder Commits"); }
}

class SearchActions {
	private final List<Action> actions = List.of(new Action("Search Repositories", false), new Action("Search", false));

	static SearchActions create(Object... args) { return new SearchActions(); }

	Action get(int index) { return actions.get(index); }
}

class ActionCatalog {
	static Collection<Action> collect(ActionMap actions) { return actions.getAll(); }
}

class PluginActions {
	static void registerEarly(Object... args) {}
	static void registerLate(Object... args) {}
}

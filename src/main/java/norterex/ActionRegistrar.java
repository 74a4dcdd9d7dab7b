/*
 * Builds and holds the application's user actions and wires them into menus, toolbars, key
 * bindings and repository views. The constructor creates each action and stores it under a key in
 * one of three ActionMaps: a primary map, a secondary map and a deferred map. The secondary and
 * deferred maps are constructed with the primary map passed in. Which actions exist depends on the
 * full-edition flag, on whether the lifecycle is enabled, on which nullable collaborators were
 * supplied, on the install type and on debug flags. Once the primary map is complete it is
 * attached to both binding sets. Later calls build views and command handlers that share the
 * bindings and the refresh handler, and dispose releases every stored action through the sink.
 */
package norterex;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import com.syntevo.norterex.ActionIds;
import com.syntevo.norterex.AppContext;
import com.syntevo.norterex.Preferences;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ActionRegistrar {
    /**
     * Created empty here, handed to the open-externally builder, and set to null again in close().
     */
    private final ResourceBag resources;
    private final BindingSet bindings;
    private final ExtraBindings extraBindings;
    /**
     * Package-visible; attachTo and createView read the main frame and settings through it after
     * construction.
     */
    final AppContext context;
    final Workspace workspace;
    private final Lifecycle lifecycle;
    private final Owner owner;
    private final Sink sink;
    /**
     * Primary map: register() and the plugin, hook and binding registrations all store into it,
     * and the later lookups in bindLifecycle are made against it.
     */
    final ActionMap actions;
    /**
     * Filled only by registerSecondary (tree group actions) and, at the end of the constructor, by
     * the annotate action.
     */
    private final ActionMap secondaryActions;
    /**
     * Holds the alternate variants stored by registerWithHint, plus keyless entries added with
     * add(), such as refresh-all and rescan; collectActions copies all of them into its result.
     */
    private final ActionMap deferredActions;
    /**
     * Assigned near the end of the constructor and shared by every handler from createHandler and
     * by the selection listener in bindLifecycle.
     */
    private final RefreshHandler refreshHandler;
    private final AccountSource accountSource;
    private final ToolbarSupport toolbarSupport;

    public ActionRegistrar(@NotNull Product product, @NotNull RepositoryProvider repositories, @NotNull Ui ui, MenuHost menuHost, @Nullable MenuContributor menuContributor, @NotNull Services services, @NotNull BindingSet bindings, @NotNull ExtraBindings extraBindings, AppContext context, Env env, Conf conf, Prompts prompts, Timer timer, FileDialogs fileDialogs, @NotNull Exporter exporter, @NotNull Panels panels, Supplier supplier, @NotNull Hooks hooks, @Nullable Workspace workspace, @Nullable ReviewSource reviewSource, @Nullable ReviewFeatures reviewFeatures, @Nullable Licensing licensing, @NotNull Reporter reporter, @NotNull RepoStore repoStore, @NotNull Preferences prefs, @NotNull Locks locks, @NotNull Lifecycle lifecycle, @Nullable CommitSource commitSource, @Nullable RepositoryTree repositoryTree, @Nullable CommitStore commitStore, @NotNull ActionFilter actionFilter, FileSource fileSource, @Nullable Feature feature, @NotNull Cache cache, @Nullable Diffs diffs, @NotNull Stashes stashes) {
        this.resources = new ResourceBag();
        this.bindings = bindings;
        this.extraBindings = extraBindings;
        this.context = context;
        this.workspace = workspace;
        this.lifecycle = lifecycle;
        // Full edition gets the branch, worktree, stash, diff and tree actions; the other edition
        // gets the simple project and file log actions instead.
        boolean full = product.isFullEdition();
        MainFrame mainFrame = context.getMainFrame();
        FrameOwner frameOwner = mainFrame.getOwner();
        this.owner = frameOwner;
        this.sink = context.getActionSupport().getSink();
        this.actions = new ActionMap();
        // Both maps get the primary map at construction, but entries put into them stay in their
        // own map.
        this.secondaryActions = new ActionMap(this.actions);
        this.deferredActions = new ActionMap(this.actions);
        this.toolbarSupport = new ToolbarSupport(context, this.owner, repositories, ui.getShell());
        // The listener is added before any action exists; each lifecycle notification re-runs
        // refresh(), which only refreshes the two binding sets.
        this.lifecycle.addListener((source) -> {
            this.refresh();
        });
        ViewManager viewManager = context.getViewManager();
        ViewState viewState = viewManager.getViewState();
        HostingManager hostingManager = context.getHostingManager();
        ToolbarFactory toolbarFactory = viewManager.getToolbars().getFactory();
        UiExecutor uiExecutor = env.getUiExecutor();
        GitSettings gitSettings = context.getGitSettings();
        Workbench workbench = mainFrame.getWorkbench();
        MergeTools mergeTools = context.getMergeTools();
        FileHistoryBuilder fileHistoryBuilder = new FileHistoryBuilder(prefs, env, conf);
        TreeBindings treeBindings = bindings.getTreeBindings();
        SelectionBindings selectionBindings = bindings.getSelectionBindings();
        GitCommands gitCommands = context.getGit().getCommands();
        DialogFactory dialogFactory = env.getDialogFactory();
        // The About entry is registered only on platforms with an application menu, read from
        // StandardActionIds.HAS_APP_MENU.
        if (StandardActionIds.HAS_APP_MENU) {
            this.register(StandardActionIds.ABOUT, ui.getAboutAction());
        }

        this.register(StandardActionIds.PREFERENCES, ui.getPreferencesAction());
        this.register(StandardActionIds.EXIT, ui.getExitAction());
        // Managed installs get neither What's New nor the update check (see the same test before
        // CHECK_FOR_UPDATES).
        if (!InstallInfo.isManagedInstall()) {
            this.register(ActionIds.WHATS_NEW, new WhatsNewAction(context.getReleaseNotes()));
        }

        this.register(ActionIds.OPEN_REPOSITORY, new OpenRepositoryAction(repositories, prompts));
        // In full edition the same ProjectLogAction type is registered under OPEN_LOG further down
        // instead of PROJECT_LOG.
        if (!full) {
            this.register(ActionIds.PROJECT_LOG, new ProjectLogAction(repositories, context.getLogSettings()));
        }

        if (!full) {
            this.register(ActionIds.FILE_LOG, new FileLogAction(repositories, context.getLogSettings()));
        }

        Accounts accounts = context.getAccounts();
        if (full) {
            // The cast assumes ui is a MainWindow whenever the full edition is active; any other
            // Ui type would throw ClassCastException here.
            MainWindow mainWindow = (MainWindow) ui;
            this.register(ActionIds.CLONE, CloneActions.create(mainWindow, repositories, context.getTextResources()));
            this.register(ActionIds.INIT_REPOSITORY, new BuilderAction(new InitRepositoryBuilder(mainWindow, env, conf, context.getGit().getCommitMessages()), repositories));
            // commitStore is declared @Nullable, so it goes through Checks.notNull before reaching
            // the hosting clone and create builders, which are built only in full edition.
            this.register(ActionIds.HOSTING_CLONE, new BuilderAction(HostingBuilders.forClone(accounts, gitCommands.getExecutor(), Checks.notNull(commitStore), env, conf), repositories));
            this.register(ActionIds.HOSTING_CREATE, new BuilderAction(HostingBuilders.forCreate(accounts, gitCommands.getExecutor(), Checks.notNull(commitStore), env, conf), repositories));
            this.register(ActionIds.ADD_REPOSITORY, new AddRepositoryAction(mainWindow, context.getRecentRepositories()));
        }

        this.register(ActionIds.STAGE, WorkingTreeActions.createStage(repositories));
        this.register(ActionIds.UNSTAGE, WorkingTreeActions.createUnstage(repositories));
        this.register(ActionIds.DISCARD, WorkingTreeActions.createDiscard(repositories));
        this.register(ActionIds.IGNORE, WorkingTreeActions.createIgnore(repositories));
        this.register(ActionIds.REMOVE, WorkingTreeActions.createRemove(repositories));
        this.register(ActionIds.COMMIT, WorkingTreeActions.createCommit(repositories, gitCommands, viewState, uiExecutor));
        // Both suppliers are lambdas, so the catalog is collected from this.actions and the
        // settings section is looked up when the customize action asks for them, not now; actions
        // registered later in this constructor are therefore included.
        this.register(ActionIds.CUSTOMIZE_TOOLBAR, new ToolbarCustomizeAction(supplier, () -> {
            return ActionCatalog.collect(this.actions);
        }, frameOwner, "log", toolbarFactory, uiExecutor, () -> {
            return context.getSettingsStore().getSection("settings.toolbar", "settings.log.toolbar");
        }));
        // The quick-find action receives this registrar itself rather than a snapshot of the map.
        this.register(ActionIds.FIND_ACTION, new QuickFindAction(this, bindings.getSearchState(), actionFilter));
        this.register(ActionIds.FOCUS_FILTER, extraBindings.getFocusAction());
        if (!InstallInfo.isManagedInstall()) {
            this.register(ActionIds.CHECK_FOR_UPDATES, new UpdateCheckAction(reporter, uiExecutor));
        }

        this.register(ActionIds.REFRESH, RefreshActions.createRefresh(product, repositories, treeBindings, selectionBindings, timer, viewState, uiExecutor));
        this.register(ActionIds.REPOSITORY_SETTINGS, new RepositorySettingsAction(product, repositories));
        Binder binder = bindings.getBinder();
        this.register(ActionIds.SCOPE_ALL, ScopeActions.createShowAll(repositories, binder, context.getFilterSettings(), uiExecutor));
        this.register(ActionIds.SCOPE_CURRENT, ScopeActions.createShowCurrent(repositories, binder, context.getFilterSettings(), uiExecutor));
        // The binding set adds its own actions through the same register method, so they land in
        // the primary map with the same owner.
        bindings.registerActions(repositories, this::register);
        // The menu host receives the primary map while it is still being filled; the remaining
        // registrations go into that same map object.
        menuHost.install(this.actions, this.owner, uiExecutor);
        if (menuContributor != null) {
            menuContributor.contribute(this.actions, this.owner);
        }

        // mergeOptions and resetOptions are shared by the primary merge and reset builders here
        // and by the fast-forward and hard-reset alternates registered later.
        MergeOptions mergeOptions = new MergeOptions(env, conf);
        ResetOptions resetOptions = new ResetOptions(env, conf);
        // These builder actions are created in both editions but registered only in full edition;
        // the same instances are both stored under their own keys and passed to BranchMenuAction,
        // so the menu entry and the direct key share one object.
        BuilderAction checkout = new BuilderAction(new CheckoutBuilder(env, conf), repositories);
        BuilderAction merge = new BuilderAction(new MergeBuilder(env, conf, mergeOptions), repositories);
        // The true flag marks the primary variant; the matching false variants are stored under
        // the same keys in the deferred map further down.
        BuilderAction rebase = new BuilderAction(new RebaseBuilder(env, conf, true), repositories);
        BuilderAction cherryPick = new BuilderAction(new CherryPickBuilder(env, conf, true), repositories);
        BuilderAction revert = new BuilderAction(new RevertBuilder(env, conf, true), repositories);
        BuilderAction reset = new BuilderAction(new ResetBuilder(resetOptions, env, conf), repositories);
        BuilderAction squash = new BuilderAction(new SquashBuilder(env, conf, true), repositories);
        BuilderAction fixup = new BuilderAction(new FixupBuilder(env, conf, true), repositories);
        BranchCompareAction compareBranch = new BranchCompareAction(env, conf, repositories, true);
        if (full) {
            this.register(ActionIds.CHECKOUT, checkout);
            this.register(ActionIds.MERGE, merge);
            this.register(ActionIds.REBASE, rebase);
            this.register(ActionIds.CHERRY_PICK, cherryPick);
            this.register(ActionIds.REVERT, revert);
            this.register(ActionIds.RESET, reset);
            this.register(ActionIds.SQUASH, squash);
            this.register(ActionIds.FIXUP, fixup);
            this.register(ActionIds.COMPARE_BRANCH, compareBranch);
            this.register(ActionIds.BRANCH_MENU, new BranchMenuAction(repositories, checkout, merge, rebase, cherryPick, revert, reset, squash, fixup, compareBranch));
        }

        // External tools, menu customizing, pull, fetch, git settings and push are registered in
        // both editions.
        this.register(ActionIds.EXTERNAL_TOOLS, new ExternalToolsAction(repositories, context.getToolSettings(), env, services, env.getProgressService()));
        this.register(ActionIds.CUSTOMIZE_MENU, new MenuCustomizeAction(repositories, menuHost, context, uiExecutor));
        this.register(ActionIds.PULL, new PullAction(product, repositories, services, dialogFactory, gitSettings, repoStore, context.getUserSettings(), context.getCredentials(), uiExecutor, env.getProgressService()));
        this.register(ActionIds.FETCH, new FetchAction(repositories, services, dialogFactory, gitSettings, context.getUserSettings(), env.getProgressService(), uiExecutor));
        this.register(ActionIds.GIT_SETTINGS, GitSettingsActions.create(repositories, env, conf, context.getGitSettings()));
        this.register(ActionIds.PUSH, new PushAction(repositories, context.getCredentials(), timer, dialogFactory, services, env.getProgressService()));
        if (full) {
            this.register(ActionIds.OPEN_LOG, new ProjectLogAction(repositories, context.getLogSettings()));
            this.register(ActionIds.LOG_WINDOW, LogWindowActions.create(context.getLogSettings(), repositories));
            // The last argument is evaluated on each use: it yields the active repository's
            // directory, or null when no repository is active.
            this.register(ActionIds.REPORT_BUG, new ReportBugAction(Logging.log, context.getLogSettings(), context.getLogFiles(), reporter, uiExecutor, () -> {
                ActiveRepository repository = repositories.getActiveRepository();
                return repository != null ? repository.getDirectory() : null;
            }));
        }

        // The sync action is registered for both editions and gets the toolbar factory.
        this.register(ActionIds.SYNC, new SyncAction(repositories, services, dialogFactory, toolbarFactory, uiExecutor));
        if (full) {
            this.register(ActionIds.EDIT_CONFIG, new BuilderAction(new ConfigEditorBuilder(context.getGitSettings(), env, conf), repositories));
            this.register(ActionIds.GARBAGE_COLLECT, new BuilderAction(new GarbageCollectBuilder(env, conf), repositories));
            // registerLazy returns null and stores nothing while the lifecycle is disabled, so all
            // worktree keys are then absent even in full edition.
            this.registerLazy(ActionIds.WORKTREE_ADD, new WorktreeAddBuilder(env, conf, prefs, context.getTextResources()), repositories);
            this.registerLazy(ActionIds.WORKTREE_REMOVE, new WorktreeRemoveBuilder(env, conf), repositories);
            this.registerLazy(ActionIds.WORKTREE_PRUNE, new WorktreePruneBuilder(env, conf), repositories);
            this.registerLazy(ActionIds.WORKTREE_OPEN, new WorktreeOpenBuilder(env, conf, workbench), repositories);
            this.registerLazy(ActionIds.WORKTREE_LOCK, new WorktreeLockBuilder(env, conf), repositories);
            this.registerLazy(ActionIds.WORKTREE_UNLOCK, new WorktreeUnlockBuilder(env, conf), repositories);
            this.registerLazy(ActionIds.WORKTREE_MOVE, new WorktreeMoveBuilder(env, conf), repositories);
        }

        this.register(ActionIds.SCOPE_RESET, new ScopeResetAction(binder));
        // The feature toggle key exists only while the lifecycle reports enabled at construction
        // time.
        this.registerIfEnabled(ActionIds.FEATURE_TOGGLE, new FeatureToggleAction(lifecycle));
        // The supplier is read each time the account source evaluates it: supplier.get() is cast
        // to Wrapper and its content field cast to Recorder, so a different type there fails with
        // ClassCastException at that moment, not now.
        this.accountSource = new AccountSource(() -> {
            return (Recorder) ((Wrapper) supplier.get()).content;
        });
        this.register(ActionIds.ACCOUNTS, this.accountSource);
        this.register(ActionIds.RESET_LAYOUT, context.getPerspectives().getResetAction());
        // Pattern-matching instanceof picks the perspective actions: BranchTabs gives toggle, main
        // and review; ChangesTabs gives only the toggle; any other Panels type gives none.
        if (panels instanceof BranchTabs branchTabs) {
            this.register(ActionIds.TOGGLE_PERSPECTIVE, branchTabs.getToggleAction());
            this.register(ActionIds.MAIN_PERSPECTIVE, branchTabs.getPerspectiveAction("main"));
            this.register(ActionIds.REVIEW_PERSPECTIVE, branchTabs.getPerspectiveAction("review"));
        } else if (panels instanceof ChangesTabs changesTabs) {
            this.register(ActionIds.TOGGLE_PERSPECTIVE, changesTabs.getToggleAction());
        }

        // These view actions come from panels in both editions; repositories and comments views
        // are added only in full edition.
        this.register(ActionIds.MAXIMIZE_VIEW, panels.getMaximizeAction());
        this.register(ActionIds.RESTORE_VIEWS, panels.getRestoreAction());
        this.register(ActionIds.BRANCHES_VIEW, panels.getViewAction("branches"));
        this.register(ActionIds.CHANGES_VIEW, panels.getViewAction("changes"));
        this.register(ActionIds.GRAPH_VIEW, panels.getViewAction("graph"));
        this.register(ActionIds.DETAILS_VIEW, panels.getViewAction("details"));
        this.register(ActionIds.FILES_VIEW, panels.getViewAction("files"));
        this.register(ActionIds.OUTPUT_VIEW, panels.getViewAction("output"));
        if (full) {
            this.register(ActionIds.REPOSITORIES_VIEW, panels.getViewAction("repositories"));
            this.register(ActionIds.COMMENTS_VIEW, panels.getViewAction("comments"));
            // The debug-log view needs full edition and Applier.debugEnabled both.
            if (Applier.debugEnabled) {
                this.register(ActionIds.DEBUG_LOG_VIEW, panels.getViewAction("debug-log"));
            }
        }

        // Stays null unless full edition and feature is present; it is built even when
        // registerLazy then declines to register it, so the push builders and the menu flag below
        // can see a non-null builder with no HOSTING_INTEGRATION key.
        HostingIntegrationBuilder hostingIntegration = null;
        if (full && feature != null) {
            hostingIntegration = new HostingIntegrationBuilder(repoStore, env, conf, hostingManager, ui.getShell());
            this.registerLazy(ActionIds.HOSTING_INTEGRATION, hostingIntegration, repositories);
        }

        if (full) {
            this.register(ActionIds.OPEN_FILE, new BuilderAction(new OpenFileBuilder(workbench, env, conf), repositories));
            // false here and true for PUSH_BRANCH_TO below give two variants of the same builder
            // type.
            this.register(ActionIds.PUSH_BRANCH, new BuilderAction(new PushBranchBuilder(false, hostingIntegration, env, conf), repositories));
        }

        this.register(ActionIds.VIEW_FILE, new ViewFileAction(repositories, env, conf));
        this.register(ActionIds.BLAME, new BlameAction(repositories, env, conf));
        // Built in both editions because the refresh handler created after registration needs it,
        // while SHOW_HISTORY uses it only in full edition.
        HistoryBuilder historyBuilder = new HistoryBuilder(env, conf, cache);
        if (full) {
            this.register(ActionIds.SHOW_HISTORY, new HistoryAction(historyBuilder, selectionBindings, repositories));
        }

        this.register(ActionIds.COMPARE, new CompareAction(repositories, env, conf));
        if (full) {
            this.register(ActionIds.INVESTIGATE, new BuilderAction(new InvestigateBuilder(hooks, diffs, env, conf), repositories));
        }

        this.register(ActionIds.REFRESH_STATUS, new RefreshStatusAction(repositories, uiExecutor));
        // One solver instance is shared by RESOLVE, CONFLICT_SOLVER and the refresh handler; it is
        // created in both editions for the handler's sake.
        ConflictSolver conflictSolver = new ConflictSolver(env, conf, null);
        if (full) {
            this.register(ActionIds.RESOLVE, new ResolveAction(conflictSolver, repositories, env, conf));
            this.register(ActionIds.PUSH_BRANCH_TO, new BuilderAction(new PushBranchBuilder(true, hostingIntegration, env, conf), repositories));
            this.register(ActionIds.MARK_RESOLVED, new BuilderAction(MarkResolvedBuilders.create(env, conf), repositories));
            this.register(ActionIds.UNDO_LAST_COMMIT, new BuilderAction(new UndoLastCommitBuilder(env, conf), repositories));
            this.register(ActionIds.REVERT_FILE, new BuilderAction(new RevertFileBuilder(env, conf), repositories));
            this.register(ActionIds.CONFLICT_SOLVER, new ConflictSolverAction(conflictSolver, repositories));
        }

        // The last argument tells the repository menu whether hosting integration was built, not
        // whether it was registered.
        this.register(ActionIds.REPOSITORY_MENU, new RepositoryMenuAction(selectionBindings, repositories, treeBindings, hostingManager, panels, hostingIntegration != null));
        this.register(ActionIds.RENAME, new RenameAction(repositories, env, conf));
        if (full) {
            this.register(ActionIds.MOVE_FILE, new MoveFileAction(repositories, env, conf));
            this.register(ActionIds.COPY_PATH, new CopyPathAction(repositories, env, conf));
            this.register(ActionIds.SHOW_IN_FOLDER, new ShowInFolderAction(repositories, env, conf));
            this.register(ActionIds.UNLOCK, new UnlockAction(repositories, env, conf, locks));
            this.register(ActionIds.LOCK, new LockAction(repositories, env, conf, locks));
            this.register(ActionIds.LOCK_STATUS, new LockStatusAction(repositories, env, conf, locks));
            this.register(ActionIds.ASSUME_UNCHANGED, new AssumeUnchangedAction(repositories, env, conf));
            this.registerLazy(ActionIds.ADD_REMOTE, new AddRemoteBuilder(env, conf), repositories);
            this.registerLazy(ActionIds.EDIT_REMOTE, new EditRemoteBuilder(env, conf), repositories);
            this.registerLazy(ActionIds.REMOVE_REMOTE, new RemoveRemoteBuilder(env, conf), repositories);
            this.registerLazy(ActionIds.COPY_REMOTE_URL, new RemoteUrlBuilder(env, conf, false), repositories);
            this.registerLazy(ActionIds.COPY_PUSH_URL, new RemoteUrlBuilder(env, conf, true), repositories);
            // Created before the stash keys because the stash-save builder receives it and it is
            // also registered itself as STASH_APPLY.
            StashApplyBuilder stashApply = new StashApplyBuilder(stashes, env, conf);
            this.registerLazy(ActionIds.CREATE_BRANCH, new CreateBranchBuilder(env, conf), repositories);
            this.registerLazy(ActionIds.RENAME_BRANCH, new RenameBranchBuilder(env, conf), repositories);
            this.registerLazy(ActionIds.DELETE_BRANCH, new DeleteBranchBuilder(env, conf), repositories);
            this.registerLazy(ActionIds.SWITCH_REPOSITORY, new SwitchRepositoryBuilder(repoStore, workbench, env, conf), repositories);
            this.registerLazy(ActionIds.CREATE_PULL_REQUEST, new CreatePullRequestBuilder(accounts, product, commitStore, env, conf), repositories);
            this.registerLazy(ActionIds.ADD_TAG, new AddTagBuilder(env, conf), repositories);
            this.registerLazy(ActionIds.DELETE_TAG, new DeleteTagBuilder(env, conf), repositories);
            this.registerLazy(ActionIds.OPEN_ON_HOST, new OpenOnHostBuilder(accounts, commitStore, env, conf), repositories);
            // JUMP_TO is registered through registerLazy, while the default action below is set on
            // the menu host whether or not the lifecycle is enabled.
            this.registerLazy(ActionIds.JUMP_TO, JumpActions.createJumpBuilder(prefs.getNavigationSettings(), menuHost, env, conf), repositories);
            menuHost.setDefaultAction(JumpActions.createJumpMenu(context.getGitSettings(), menuHost, env, conf, repositories));
            this.registerLazy(ActionIds.APPLY_PATCH, new ApplyPatchBuilder(env, conf), repositories);
            this.register(ActionIds.SEARCH_COMMITS, new SearchCommitsAction(product, env, conf, repositories));
            this.register(ActionIds.LOG_BRANCH, new LogScopeAction(false, repositories, env, conf));
            this.register(ActionIds.LOG_ALL, new LogScopeAction(true, repositories, env, conf));
            this.register(ActionIds.SELECT_COMMIT, new SelectCommitAction(repositories, env, conf));
            this.registerLazy(ActionIds.REBASE_EDIT, InteractiveRebaseBuilders.createEdit(true, env, conf), repositories);
            this.registerLazy(ActionIds.REBASE_SQUASH, InteractiveRebaseBuilders.createSquash(true, env, conf), repositories);
            this.registerLazy(ActionIds.REBASE_REORDER, InteractiveRebaseBuilders.createReorder(env, conf), repositories);
            this.registerLazy(ActionIds.MODIFY_COMMIT, new ModifyCommitBuilder(env, conf), repositories);
            this.registerLazy(ActionIds.CHECKOUT_COMMIT, new CheckoutCommitBuilder(env, conf), repositories);
            this.registerLazy(ActionIds.DROP_COMMIT, new DropCommitBuilder(env, conf), repositories);
            // The selection stage, unstage and discard keys exist only in full edition with the
            // lifecycle enabled; bindLifecycle relies on STAGE_SELECTION possibly being absent.
            this.registerIfEnabled(ActionIds.STAGE_SELECTION, new StageSelectionAction(repositories, env, conf));
            this.registerIfEnabled(ActionIds.UNSTAGE_SELECTION, new UnstageSelectionAction(repositories, env, conf));
            this.registerIfEnabled(ActionIds.DISCARD_SELECTION, new DiscardSelectionAction(repositories, env, conf));
            this.registerLazy(ActionIds.STASH_SAVE, new StashSaveBuilder(stashApply, stashes, context.getGlobalStashSettings(), env, conf, repositories), repositories);
            this.registerLazy(ActionIds.STASH_APPLY, stashApply, repositories);
            this.registerLazy(ActionIds.STASH_RENAME, new StashRenameBuilder(env, conf), repositories);
            this.registerLazy(ActionIds.STASH_DROP, new StashDropBuilder(env, conf), repositories);
            this.registerLazy(ActionIds.SUBMODULE_UPDATE, new SubmoduleUpdateBuilder(gitSettings, context.getSubmoduleSettings(), env, conf), repositories);
            // The three review builders need both commitSource and diffs.
            if (commitSource != null && diffs != null) {
                this.registerLazy(ActionIds.REVIEW_COMMIT, new ReviewCommitBuilder(commitSource, env, conf), repositories);
                this.registerLazy(ActionIds.REVIEW_RANGE, new ReviewRangeBuilder(commitSource, env, conf), repositories);
                this.registerLazy(ActionIds.REVIEW_DIFF, new DiffReviewBuilder(diffs, env, conf), repositories);
            }
        }

        this.register(ActionIds.EXPORT, exporter.createAction());
        // Remains null outside full edition; the final step of the constructor checks this before
        // adding it to the secondary map.
        BuilderAction annotate = null;
        if (full) {
            this.register(ActionIds.CLEAN, new BuilderAction(new CleanBuilder(env, conf), repositories));
            this.register(ActionIds.ARCHIVE, new BuilderAction(new ArchiveBuilder(env, conf), repositories));
            this.register(ActionIds.BISECT_START, new BuilderAction(new BisectStartBuilder(env, conf, context.getTextResources()), repositories));
            this.register(ActionIds.BISECT_GOOD, new BuilderAction(new BisectGoodBuilder(env, conf), repositories));
            this.register(ActionIds.BISECT_BAD, new BuilderAction(new BisectBadBuilder(env, conf), repositories));
            this.register(ActionIds.BISECT_SKIP, new BuilderAction(new BisectSkipBuilder(env, conf), repositories));
            this.register(ActionIds.BISECT_RESET, new BuilderAction(new BisectResetBuilder(env, conf), repositories));
            this.register(ActionIds.NAVIGATE_BACK, NavigationActions.createBack(repositories, env));
            this.register(ActionIds.NAVIGATE_FORWARD, NavigationActions.createForward(repositories, env));
            this.register(ActionIds.NAVIGATE_UP, NavigationActions.createUp(repositories, env));
            // Review settings, workspace, layout and management actions require workspace,
            // licensing and reviewFeatures together.
            if (workspace != null && licensing != null && reviewFeatures != null) {
                this.register(ActionIds.REVIEW_SETTINGS, new ReviewSettingsAction(repositories, Checks.notNull(reviewFeatures)));
                this.register(ActionIds.WORKSPACE, new WorkspaceAction(workspace, repositories));
                this.register(ActionIds.LAYOUT_HORIZONTAL, menuHost.createLayoutAction(true));
                this.register(ActionIds.LAYOUT_VERTICAL, menuHost.createLayoutAction(false));
                this.register(ActionIds.MANAGEMENT, new ManagementMenus(workspace, repositories));
                // The review list and start actions additionally need a review source and a
                // license that reports review as licensed; the debug variant also needs a debug
                // build.
                if (reviewSource != null && licensing.getLicense().isReviewLicensed()) {
                    this.register(ActionIds.REVIEW_LIST, new ReviewListAction(repositories, reviewSource));
                    this.register(ActionIds.REVIEW_START, new ReviewStartAction(licensing, repositories, env));
                    if (Errors.isDebugBuild()) {
                        this.register(ActionIds.REVIEW_DEBUG, new ReviewDebugAction(repositories, env, reviewSource));
                    }
                }
            }

            // Stored with actions.put directly, which is the same call register() makes.
            this.actions.put(ActionIds.GRAPH_OPTIONS, new GraphOptionsAction(env, conf, repositories), this.owner);
            // diffHead, diffIndex and externalDiff are each registered under their own key and
            // also passed to the DIFF menu builder, so both paths run the same objects.
            BuilderAction diffHead = new BuilderAction(new DiffBuilder(env, conf, context.getDiffSettings(), mergeTools, true), repositories);
            BuilderAction diffIndex = new BuilderAction(new DiffBuilder(env, conf, context.getDiffSettings(), mergeTools, false), repositories);
            BuilderAction externalDiff = new BuilderAction(new ExternalDiffBuilder(env, conf), repositories);
            this.register(ActionIds.OPEN, new BuilderAction(new OpenBuilder(env, conf, context.getFileAssociations()), repositories));
            this.register(ActionIds.EDIT, new BuilderAction(new EditBuilder(env, conf), repositories));
            this.register(ActionIds.INDEX_EDITOR, new BuilderAction(new IndexEditorBuilder(env, conf, context.getIndexSettings()), repositories));
            this.register(ActionIds.EDIT_IGNORE, new BuilderAction(new EditIgnoreBuilder(env, conf), repositories));
            this.register(ActionIds.CONFLICT_DIFF, new BuilderAction(new ConflictDiffBuilder(env, conf), repositories));
            // Through registerLazy, so with the lifecycle disabled DIFF is absent while DIFF_HEAD,
            // DIFF_INDEX and EXTERNAL_DIFF are still registered.
            this.registerLazy(ActionIds.DIFF, new DiffMenuBuilder(diffHead, diffIndex, externalDiff, env, conf, context.getDiffSettings(), context.getMergeTools()), repositories);
            this.register(ActionIds.DIFF_HEAD, diffHead);
            this.register(ActionIds.DIFF_INDEX, diffIndex);
            this.register(ActionIds.EXTERNAL_DIFF, externalDiff);
            this.register(ActionIds.CHANGE_FILE_MODE, new BuilderAction(new ChangeFileModeBuilder(env, conf), repositories));
            BuilderAction fileHistory = new BuilderAction(fileHistoryBuilder, repositories);
            annotate = new BuilderAction(new AnnotateBuilder(env, conf), repositories);
            // The history menu builder receives the same fileHistory and annotate instances that
            // are registered or kept below.
            this.register(ActionIds.HISTORY_MENU, new BuilderAction(new HistoryMenuBuilder(fileHistory, annotate, prefs, env, conf), repositories));
            this.register(ActionIds.FILE_HISTORY, fileHistory);
            // With AnnotateSupport disabled the action gets no ANNOTATE key and is only added
            // keyless to the deferred map, where collectActions still picks it up.
            if (AnnotateSupport.enabled) {
                this.register(ActionIds.ANNOTATE, annotate);
            } else {
                this.deferredActions.add(annotate);
            }

            this.register(ActionIds.SAVE_AS, new SaveAsAction(fileDialogs, repositories, env, conf));
            this.register(ActionIds.OPEN_EXTERNALLY, new BuilderAction(new OpenExternallyBuilder(prefs, env, conf, context.getDiffSettings(), context.getSettingsStore(), this.resources), repositories));
            // The tree actions require both commitSource and repositoryTree; group actions go to
            // the secondary map.
            if (commitSource != null && repositoryTree != null) {
                this.register(ActionIds.REFRESH_TREE, new RefreshTreeAction(repositories, commitSource, uiExecutor));
                this.register(ActionIds.TREE_MENU, new TreeMenuAction(repositoryTree, repositories, commitSource, context.getHosts(), toolbarFactory, uiExecutor));
                this.register(ActionIds.TREE_FILTER, new TreeFilterAction(repositoryTree, commitSource.getFilter()));
                // Casts product to ProductEdition; another Product type would throw
                // ClassCastException here.
                this.register(ActionIds.ADD_TO_TREE, new AddToTreeAction(repositories, commitSource, (ProductEdition) product));
                this.registerSecondary(ActionIds.CREATE_GROUP, new CreateGroupAction(repositories, commitSource));
                // The state supplier reads the git command state each time it is called, so the
                // scan sees the current state rather than the one at construction.
                this.registerSecondary(ActionIds.SCAN, new ScanAction(repositories, commitSource, (MainWindow) ui, Logging.log, () -> {
                    return gitCommands.getState().getCurrent();
                }));
                TreeGroups groups = commitSource.getGroups();
                this.registerSecondary(ActionIds.RENAME_GROUP, new RenameGroupAction(repositories, groups));
                this.registerSecondary(ActionIds.MOVE_TO_GROUP, new MoveToGroupAction(repositories, (MainWindow) ui, groups));
                this.registerSecondary(ActionIds.DELETE_GROUP, new DeleteGroupAction(repositories, groups));
            }
        }

        // Full edition binds the close action to the close-repository key, the other edition to
        // the close-window key.
        this.register(full ? StandardActionIds.CLOSE_REPOSITORY : StandardActionIds.CLOSE_WINDOW, ui.getCloseAction());
        if (full) {
            // Each alternate is stored in the deferred map under the same key as its primary
            // variant, with no hint, because null is passed; the primary map keeps the true-flag
            // variant.
            this.registerWithHint(ActionIds.MERGE, null, new BuilderAction(new FastForwardMergeBuilder(env, conf, mergeOptions, false), repositories));
            this.registerWithHint(ActionIds.RESET, null, new BuilderAction(new HardResetBuilder(resetOptions, env, conf), repositories));
            this.registerWithHint(ActionIds.REBASE, null, new BuilderAction(new RebaseBuilder(env, conf, false), repositories));
            this.registerWithHint(ActionIds.CHERRY_PICK, null, new BuilderAction(new CherryPickBuilder(env, conf, false), repositories));
            this.registerWithHint(ActionIds.REVERT, null, new BuilderAction(new RevertBuilder(env, conf, false), repositories));
            this.registerWithHint(ActionIds.SQUASH, null, new BuilderAction(new SquashBuilder(env, conf, false), repositories));
            this.registerWithHint(ActionIds.FIXUP, null, new BuilderAction(new FixupBuilder(env, conf, false), repositories));
            this.registerWithHint(ActionIds.COMPARE_BRANCH, null, new BranchCompareAction(env, conf, repositories, false));
            this.registerWithHint(ActionIds.LOG_BRANCH, null, new BuilderAction(new FileLogScopeBuilder(false, env, conf), repositories));
            this.registerWithHint(ActionIds.LOG_ALL, null, new BuilderAction(new FileLogScopeBuilder(true, env, conf), repositories));
            this.registerWithHint(ActionIds.HISTORY_MENU, null, new BuilderAction(new HistoryAlternateBuilder(prefs, env, conf), repositories));
        }

        // Delete and amend-commit are the deferred alternates of REMOVE and COMMIT in both
        // editions.
        this.registerWithHint(ActionIds.REMOVE, null, WorkingTreeActions.createDelete(repositories));
        this.registerWithHint(ActionIds.COMMIT, null, WorkingTreeActions.createAmendCommit(repositories, gitCommands, viewState, uiExecutor));
        // The deferred DIFF alternate exists only when the primary DIFF could have been
        // registered, that is full edition with the lifecycle enabled.
        if (full && lifecycle.isEnabled()) {
            this.deferredActions.put(ActionIds.DIFF, new BuilderAction(new DiffAlternateBuilder(env, conf, context.getDiffSettings(), context.getMergeTools()), repositories), this.owner);
        }

        // Added without a key, so these two are reachable only through getAll, as used by dispose
        // and collectActions.
        this.deferredActions.add(RefreshActions.createRefreshAll(product, repositories, treeBindings, selectionBindings, timer, viewState, uiExecutor));
        this.deferredActions.add(RefreshActions.createRescan(product, repositories, treeBindings, selectionBindings, timer, viewState, uiExecutor));
        // Hooks register through the same method and also get the primary map.
        hooks.registerActions(this::register, this.actions);
        // Built only after all registrations; it combines the history builder, hooks, conflict
        // solver and the nullable diffs.
        this.refreshHandler = new RefreshHandler(historyBuilder, hooks, conflictSolver, diffs, env, conf, prefs);
        // Plugin actions are registered in two passes around the search actions, so early plugins
        // cannot see the search keys.
        PluginActions.registerEarly(this.actions, this.owner, context, uiExecutor);
        CommandPalette commandPalette = new CommandPalette(this.actions, workbench, fileSource);
        // With a commit source the search factory returns two actions: index 0 becomes
        // SEARCH_REPOSITORIES and index 1 the SearchAction.ID entry; without one only a plain
        // SearchAction is registered under SearchAction.ID.
        if (commitSource != null) {
            SearchActions searchActions = SearchActions.create(commandPalette, repositories, selectionBindings, binder, commitSource, env, conf);
            this.register(ActionIds.SEARCH_REPOSITORIES, searchActions.get(0));
            this.register(SearchAction.ID, searchActions.get(1));
        } else {
            this.register(SearchAction.ID, new SearchAction(commandPalette, toolbarFactory, uiExecutor));
        }

        PluginActions.registerLate(this.actions, this.owner, context, uiExecutor);
        // The debug keys need a debug build with verbose errors; the dump action reads the active
        // repository and diagnostics through suppliers each time it runs.
        if (Errors.isDebugBuild() && Errors.verbose) {
            this.actions.put(ActionIds.DEBUG_MEMORY, new MemoryInfoAction(env.getDiagnostics()), this.owner);
            this.actions.put(ActionIds.DEBUG_REPOSITORY, new DebugRepositoryAction(repositories, env), this.owner);
            this.actions.put(ActionIds.DEBUG_STATE, new DebugStateAction(repositories, env), this.owner);
            this.actions.put(ActionIds.DEBUG_DUMP, new DebugDumpAction(() -> {
                return repositories.getActiveRepository();
            }, () -> {
                return env.getDiagnostics();
            }), this.owner);
        }

        if (full && lifecycle.isEnabled()) {
            // A separate map built on the primary map; it is not kept in a field, so dispose does
            // not release its entries, and only the menu host holds it.
            ActionMap rebaseAlternates = new ActionMap(this.actions);
            rebaseAlternates.put(ActionIds.REBASE_EDIT, new BuilderAction(InteractiveRebaseBuilders.createEdit(false, env, conf), repositories), this.owner);
            rebaseAlternates.put(ActionIds.REBASE_SQUASH, new BuilderAction(InteractiveRebaseBuilders.createSquash(false, env, conf), repositories), this.owner);
            rebaseAlternates.put(ActionIds.DROP_COMMIT, new BuilderAction(new DropCommitsBuilder(env, conf), repositories), this.owner);
            menuHost.setAlternateActions(rebaseAlternates);
        }

        // Bindings are attached last so they see the completed primary map, including plugin, hook
        // and debug entries.
        bindings.attach(this.actions);
        extraBindings.attach(this.actions);
        // In full edition annotate ends up in the secondary map and also, either under ANNOTATE in
        // the primary map or keyless in the deferred map.
        if (annotate != null) {
            this.secondaryActions.add(annotate);
        }
    }

    public void dispose() {
        // Walks the union of all three maps, so an action stored in more than one map is passed to
        // sink.release once per map.
        Iterator iterator = Lists.union(new Collection[]{this.actions.getAll(), this.secondaryActions.getAll(), this.deferredActions.getAll()}).iterator();

        while(iterator.hasNext()) {
            Action action = (Action) iterator.next();
            this.sink.release(action);
        }

        // The toolbar is detached only after all actions are released.
        this.toolbarSupport.detach();
    }

    public ActionMap getActions() {
        return this.actions;
    }

    public ActionSource getSecondaryActions() {
        return this.secondaryActions;
    }

    public ActionSource getDeferredActions() {
        return this.deferredActions;
    }

    /**
     * Called by the lifecycle listener set up in the constructor as well as by callers.
     */
    public void refresh() {
        this.bindings.refresh();
        this.extraBindings.refresh();
    }

    public void attachTo(Attachable attachable) {
        // The binding comes from the main frame and is created for the primary map at each call.
        attachable.attach(this.actions, this.context.getMainFrame().createBinding(this.actions));
    }

    public void exportTo(Exporter exporter) {
        // The recorder starts with only the EXPORT key before the exporter receives it with the
        // primary map.
        Recorder recorder = new Recorder();
        recorder.add(ActionIds.EXPORT);
        exporter.export(recorder, this.actions);
    }

    public void applyOnce(Applier applier) {
        applier.apply();
    }

    @NotNull
    public View createView(RepositoryProvider repositories, Model model, @Nullable Options options) {
        // repositories is passed twice, as the provider and as the last argument, and the false
        // flag is fixed here.
        return new RepositoryView(this, false, repositories, context.getCommitSettings(), model, options, context.getGitSettings(), repositories);
    }

    /**
     * Starts from every deferred action, then adds each listed key that the given source can
     * resolve; missing keys are skipped. Because the result is a HashSet, an action found both
     * ways appears once. Example: with AnnotateSupport disabled, annotate comes in from the
     * deferred map and the ANNOTATE lookup adds nothing.
     */
    public Set collectActions(ActionSource source) {
        Set result = new HashSet<>();
        result.addAll(this.deferredActions.getAll());
        addIfPresent(source, result, ActionIds.BLAME);
        addIfPresent(source, result, ActionIds.SHOW_HISTORY);
        addIfPresent(source, result, ActionIds.INVESTIGATE);
        addIfPresent(source, result, ActionIds.REPOSITORY_SETTINGS);
        addIfPresent(source, result, ActionIds.CONFLICT_SOLVER);
        addIfPresent(source, result, ActionIds.RESOLVE);
        addIfPresent(source, result, ActionIds.UNDO_LAST_COMMIT);
        addIfPresent(source, result, ActionIds.REVERT_FILE);
        addIfPresent(source, result, ActionIds.ARCHIVE);
        addIfPresent(source, result, ActionIds.REFRESH);
        addIfPresent(source, result, ActionIds.SHOW_CHANGES);
        addIfPresent(source, result, ActionIds.SHOW_UNCHANGED);
        addIfPresent(source, result, ActionIds.CLEAN);
        addIfPresent(source, result, ActionIds.REFRESH_STATUS);
        addIfPresent(source, result, ActionIds.REMOVE);
        addIfPresent(source, result, ActionIds.COMMIT);
        addIfPresent(source, result, ActionIds.UNSTAGE);
        addIfPresent(source, result, ActionIds.STAGE_SELECTION);
        addIfPresent(source, result, ActionIds.UNSTAGE_SELECTION);
        addIfPresent(source, result, ActionIds.DISCARD_SELECTION);
        addIfPresent(source, result, ActionIds.STASH_SAVE);
        addIfPresent(source, result, ActionIds.DIFF);
        addIfPresent(source, result, ActionIds.FILE_HISTORY);
        addIfPresent(source, result, ActionIds.HISTORY_MENU);
        addIfPresent(source, result, ActionIds.ANNOTATE);
        addIfPresent(source, result, ActionIds.CONFLICT_DIFF);
        addIfPresent(source, result, ActionIds.MANAGEMENT);
        addIfPresent(source, result, ActionIds.GARBAGE_COLLECT);
        return result;
    }

    public CommandHandler createHandler(RepositoryProvider repositories, @Nullable Workspace targetWorkspace, ActionSource actions, Model model, AppContext clientContext, @NotNull BiConsumer consumer) {
        // Every handler shares this registrar's bindings and refresh handler, so a refresh
        // triggered by one handler uses the same state as the others.
        return new RepositoryCommandHandler(this.bindings, repositories, targetWorkspace, actions, model, clientContext, this.refreshHandler, consumer);
    }

    public void onEvent(@Nullable Event event, @NotNull EventData eventData) {
        // Both a null event and a present one are passed straight to the toolbar support.
        this.toolbarSupport.update(event, eventData);
    }

    public void close() {
        // Closes the toolbar and clears the resource bag; dispose separately releases actions and
        // detaches the toolbar.
        this.toolbarSupport.close();
        this.resources.set(null);
    }

    /**
     * Call only after construction: SHOW_HISTORY must be in the primary map, which it is only in
     * full edition, while STAGE_SELECTION may be missing and is handled as null.
     */
    public void bindLifecycle(Binder binder, RepositoryProvider repositories) {
        Action history = this.actions.require(ActionIds.SHOW_HISTORY);
        Action stageSelection = this.actions.find(ActionIds.STAGE_SELECTION);
        // Cases are tried in order. A repository found together with a selected commit runs a
        // refresh task for that commit's files; otherwise a stash runs stage-selection if it
        // exists; otherwise history runs. Example: commit selected but no repository found and no
        // stash leads to the history action.
        binder.addSelectionListener((source, commit, files, stash) -> {
            ActiveRepository repository = repositories.findRepository(true);
            if (repository != null && commit != null) {
                this.refreshHandler.createTask(commit.getId(), files, repository).run();
            } else if (stash != null) {
                if (stageSelection != null) {
                    stageSelection.run();
                }
            } else {
                history.run();
            }
        }, true);
    }

    public AccountSource getAccountSource() {
        return this.accountSource;
    }

    /**
     * Keeps tree group actions out of the primary map while giving them the same owner.
     */
    private void registerSecondary(AgentKey key, Action action) {
        this.secondaryActions.put(key, action, this.owner);
    }

    /**
     * Returns the action so this method can serve as the registering callback handed to the
     * bindings and the hooks.
     */
    private Action register(AgentKey key, Action action) {
        this.actions.put(key, action, this.owner);
        return action;
    }

    // Returns null without registering anything while the lifecycle is disabled.
    @Nullable
    private Action registerLazy(AgentKey key, ActionBuilder builder, RepositoryProvider repositories) {
        if (!this.lifecycle.isEnabled()) {
            return null;
        } else {
            BuilderAction action = new BuilderAction(builder, repositories);
            this.register(key, action);
            return action;
        }
    }

    /**
     * Unlike registerLazy, the action object already exists and nothing is returned.
     */
    private void registerIfEnabled(AgentKey key, Action action) {
        if (this.lifecycle.isEnabled()) {
            this.register(key, action);
        }

    }

    /**
     * Always stores into the deferred map; the hint is applied only when non-null, and the shown
     * callers all pass null.
     */
    private void registerWithHint(@NotNull AgentKey key, @Nullable String hint, @NotNull Action action) {
        this.deferredActions.put(key, action, this.owner);
        if (hint != null) {
            action.setHint(hint);
        }

    }

    /**
     * Silently skips keys the source cannot resolve, so collectActions tolerates actions missing
     * in a given edition.
     */
    private static void addIfPresent(ActionSource source, Set result, AgentKey key) {
        Action action = source.find(key);
        if (action != null) {
            result.add(action);
        }

    }

}

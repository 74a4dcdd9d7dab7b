/*
 * Tests which actions an action registrar builds for each product edition and lifecycle state, and
 * how they reach the menu bar, the bindings and the selection. Each test sets the fields it needs
 * and then calls create, which passes every field to a new registrar, so a changed field only
 * counts for registrars made afterwards. Collaborators are plain instances or anonymous subclasses
 * that record calls, and a fresh shell and menu host are made around every test.
 */
package norterex;

import static com.syntevo.norterex.ActionIds.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.*;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.syntevo.norterex.AppContext;
import com.syntevo.norterex.Preferences;

class ActionRegistrarTest {
	@TempDir
	Path settings;
	private final Display display = Display.getDefault();
	private Shell shell;
	private MenuHost menuHost;
	/**
	 * Drops every task by default; the menu test swaps in the display's asyncExec so that queued
	 * work really runs.
	 */
	private UiExecutor executor = task -> {};
	/**
	 * The defaults are the full edition with the lifecycle on; tests that compare editions replace
	 * them before calling create.
	 */
	private ProductEdition product = ProductEdition.FULL;
	private Lifecycle lifecycle = new Lifecycle(true);
	private BindingSet bindings = new BindingSet();
	private ExtraBindings extraBindings = new ExtraBindings();
	private AppContext context = new PlainAppContext();
	private RepositoryProvider repositories = new RepositoryProvider(null);
	private Workspace workspace;
	/**
	 * The licence test fills in these collaborators; otherwise they reach the registrar as null.
	 */
	private ReviewSource reviewSource;
	private ReviewFeatures reviewFeatures;
	private Licensing licensing;
	private CommitSource commitSource;
	private Feature feature;
	private Diffs diffs;

	@BeforeEach
	void openShell() {
		shell = new Shell(display);
		menuHost = new MenuHost(shell);
	}

	@AfterEach
	void closeShell() {
		// The exit test has already disposed the shell, so the second dispose is skipped.
		if (!shell.isDisposed()) {
			shell.dispose();
		}
	}

	/**
	 * Reads every field at call time, so a test that changes a field and calls this again gets a
	 * registrar built from the new values.
	 */
	private ActionRegistrar create() {
		return new ActionRegistrar(product, repositories, new MainWindow(shell), menuHost, null, new Services(), bindings, extraBindings, context, new Env(executor), new Conf(), new Prompts(), new Timer(), new FileDialogs(), new Exporter(), new Panels(), () -> new Wrapper(new Recorder()), new Hooks(), workspace, reviewSource, reviewFeatures, licensing, new Reporter(), new RepoStore(), new Preferences(settings), new Locks(), lifecycle, commitSource, null, new CommitStore(), new ActionFilter(), new FileSource(), feature, new Cache(), diffs, new Stashes());
	}

	@Test
	void theMainWindowsMenuBarHoldsItsActionsAndExitClosesIt() {
		// Deferred work is posted to the display queue, and the empty loop below runs it until
		// nothing is left, so the menus are complete before they are checked.
		executor = display::asyncExec;
		ActionRegistrar registrar = create();
		while (display.readAndDispatch()) {
		}

		Menu bar = shell.getMenuBar();
		assertEquals("File", bar.getItem(0).getText());
		List<MenuItem> items = Arrays.stream(bar.getItems()).flatMap(menu -> Arrays.stream(menu.getMenu().getItems())).toList();
		// The number of items under all menus must equal the number of registered action ids.
		assertEquals(registrar.getActions().keys().size(), items.size());
		assertFalse(items.stream().filter(item -> item.getText().equals("Clone")).findFirst().orElseThrow().isEnabled());
		MenuItem exit = items.stream().filter(item -> item.getText().equals("Exit")).findFirst().orElseThrow();
		assertTrue(exit.isEnabled());
		// Firing the selection of the Exit item must dispose the shell.
		exit.notifyListeners(SWT.Selection, new Event());
		assertTrue(shell.isDisposed());
	}

	@Test
	void eachEditionGetsItsActions() {
		product = ProductEdition.OTHER;
		lifecycle = new Lifecycle(false);
		ActionRegistrar other = create();
		// With the other edition and the lifecycle off, the registered ids must be exactly this
		// set.
		assertEquals(Set.of(StandardActionIds.PREFERENCES, StandardActionIds.EXIT, WHATS_NEW, OPEN_REPOSITORY, PROJECT_LOG, FILE_LOG, STAGE, UNSTAGE, DISCARD, IGNORE, REMOVE, COMMIT, CUSTOMIZE_TOOLBAR, FIND_ACTION, FOCUS_FILTER, CHECK_FOR_UPDATES, REFRESH, REPOSITORY_SETTINGS, SCOPE_ALL, SCOPE_CURRENT, EXTERNAL_TOOLS, CUSTOMIZE_MENU, PULL, FETCH, GIT_SETTINGS, PUSH, SYNC, SCOPE_RESET, ACCOUNTS, RESET_LAYOUT, MAXIMIZE_VIEW, RESTORE_VIEWS, BRANCHES_VIEW, CHANGES_VIEW, GRAPH_VIEW, DETAILS_VIEW, FILES_VIEW, OUTPUT_VIEW, VIEW_FILE, BLAME, COMPARE, REFRESH_STATUS, REPOSITORY_MENU, RENAME, EXPORT, StandardActionIds.CLOSE_WINDOW, SearchAction.ID), other.getActions().keys());
		assertCounts(other, 47, 4, 0, 11);
		lifecycle = new Lifecycle(true);
		// Switching the lifecycle on adds one action in this edition, 47 to 48, and leaves the
		// other three counts unchanged.
		assertCounts(create(), 48, 4, 0, 11);
		product = ProductEdition.FULL;
		lifecycle = new Lifecycle(false);
		assertCounts(create(), 113, 15, 1, 35);
		lifecycle = new Lifecycle(true);
		ActionRegistrar full = create();
		// In the full edition the lifecycle raises actions from 113 to 151, deferred actions from
		// 15 to 16 and collected actions from 35 to 41.
		assertCounts(full, 151, 16, 1, 41);
		assertInstanceOf(SearchAction.class, full.getActions().find(SearchAction.ID));
		// With the review collaborators at their null defaults, SearchAction.ID is registered as a
		// SearchAction, but SEARCH_REPOSITORIES is not registered.
		assertNull(full.getActions().find(SEARCH_REPOSITORIES));
	}

	private static void assertCounts(ActionRegistrar registrar, int actions, int deferred, int secondary, int collected) {
		// Compares all four counts as one list, so a failure shows every count at once.
		assertEquals(List.of(actions, deferred, secondary, collected), List.of(registrar.getActions().keys().size(), registrar.getDeferredActions().getAll().size(), registrar.getSecondaryActions().getAll().size(), registrar.collectActions(registrar.getActions()).size()));
	}

	@Test
	void theLifecycleGatesTheLazyActionsAndTheRebaseAlternates() {
		List<Set<AgentKey>> alternates = new ArrayList<>();
		// Records the key set of each alternate action map that the registrar hands to the menu
		// host.
		menuHost = new MenuHost(shell) {
			@Override
			void setAlternateActions(ActionMap actions) {
				alternates.add(actions.keys());
			}
		};
		// Index 0 counts refreshes of the main bindings and index 1 counts refreshes of the extra
		// bindings.
		int[] refreshes = new int[2];
		bindings = new BindingSet() {
			@Override
			void refresh() {
				refreshes[0]++;
			}
		};
		extraBindings = new ExtraBindings() {
			@Override
			void refresh() {
				refreshes[1]++;
			}
		};
		lifecycle = new Lifecycle(false);
		// With the lifecycle off, lazy actions such as WORKTREE_ADD are missing and no alternates
		// are set.
		assertNull(create().getActions().find(WORKTREE_ADD));
		assertEquals(List.of(), alternates);

		// Switching the lifecycle on refreshes each binding set once. A registrar made afterwards
		// has WORKTREE_ADD, and by then exactly one alternate set has been handed over: the three
		// rebase actions.
		lifecycle.setEnabled(true);
		assertArrayEquals(new int[] {1, 1}, refreshes);
		assertNotNull(create().getActions().find(WORKTREE_ADD));
		assertEquals(List.of(Set.of(REBASE_EDIT, REBASE_SQUASH, DROP_COMMIT)), alternates);
	}

	@Test
	void reviewListAndStartStayBehindTheLicence() {
		workspace = new Workspace();
		reviewSource = new ReviewSource();
		reviewFeatures = new ReviewFeatures();
		licensing = new Licensing();
		commitSource = new CommitSource();
		feature = new Feature();
		diffs = new Diffs();
		// With every review collaborator present, the workspace and repository search actions are
		// registered while review list and review start are not.
		ActionMap actions = create().getActions();
		assertNotNull(actions.find(WORKSPACE));
		assertNotNull(actions.find(SEARCH_REPOSITORIES));
		assertNull(actions.find(REVIEW_LIST));
		assertNull(actions.find(REVIEW_START));

		licensing = null;
		// Without licensing, the workspace action is gone.
		assertNull(create().getActions().find(WORKSPACE));
	}

	@Test
	void disposeReleasesEachActionOnce() {
		List<Action> released = new ArrayList<>();
		Sink sink = new Sink() {
			@Override
			void release(Action action) {
				released.add(action);
			}
		};
		// Every release of an action goes through the sink that this context hands out.
		context = new PlainAppContext() {
			@Override
			public ActionSupport getActionSupport() {
				return () -> sink;
			}
		};
		create().dispose();
		// Dispose releases 167 actions, and the set of them is just as large, so none is released
		// twice.
		assertEquals(167, released.size());
		assertEquals(167, new HashSet<>(released).size());
	}

	@Test
	void bindLifecycleRoutesTheSelection() {
		List<Object> refreshedCommits = new ArrayList<>();
		// The active repository records each commit id it is asked to refresh for.
		repositories = new RepositoryProvider(new ActiveRepository(Path.of(".")) {
			@Override
			void refresh(Object commitId, Collection<?> files) {
				refreshedCommits.add(commitId);
			}
		});
		List<Binder.SelectionListener> listeners = new ArrayList<>();
		// Captures the selection listeners that the registrar registers; the test then drives the
		// first one by hand.
		Binder binder = new Binder() {
			@Override
			void addSelectionListener(SelectionListener listener, boolean immediate) {
				listeners.add(listener);
			}
		};
		ActionRegistrar registrar = create();
		registrar.bindLifecycle(binder, repositories);
		// Both actions are cast to a type that counts its runs, so the test can see which one a
		// selection triggers.
		StandInAction history = (StandInAction) registrar.getActions().require(SHOW_HISTORY);
		StandInAction stageSelection = (StandInAction) registrar.getActions().require(STAGE_SELECTION);

		// Selecting a commit with one file refreshes the repository for that commit id.
		listeners.getFirst().selectionChanged(null, new Binder.Commit("abc123"), List.of("a.txt"), null);
		assertEquals(List.of("abc123"), refreshedCommits);
		// A selection whose last argument is a stash name runs the stage-selection action once and
		// does not run the history action.
		listeners.getFirst().selectionChanged(null, null, List.of(), "stash@{0}");
		assertEquals(List.of(0, 1), List.of(history.runs, stageSelection.runs));
		// With nothing selected and no stash, the history action runs instead, which makes both
		// counts 1.
		listeners.getFirst().selectionChanged(null, null, List.of(), null);
		assertEquals(List.of(1, 1), List.of(history.runs, stageSelection.runs));

		product = ProductEdition.OTHER;
		ActionRegistrar other = create();
		// A registrar of the other edition cannot bind the lifecycle and throws
		// NoSuchElementException.
		assertThrows(NoSuchElementException.class, () -> other.bindLifecycle(binder, repositories));
	}
}

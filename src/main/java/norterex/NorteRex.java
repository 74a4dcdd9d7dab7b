/*
 * Starts the program. It builds a window split by a sash, with the repository tree on the left and
 * the Agent tab on the right, and opens a new conversation for the repository. It then registers
 * the agent commands and hands every collaborator to the action registrar, which fills the menu
 * bar. Finally it runs the SWT event loop until the window is closed, then disposes the registrar
 * and after it the display.
 */
package norterex;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import com.syntevo.norterex.Preferences;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The start: the main window for the repository given as the first argument, with its menu bar, the repository
 * tree and the Agent tab.
 */
public final class NorteRex {

	private NorteRex() {
	}

	public static void main(String[] args) {
		// Without an argument the current directory is used. The path is made absolute and
		// normalized, so the title, the tree and the agent all see the same form.
		final Path repository = Path.of(args.length > 0 ? args[0] : ".").toAbsolutePath().normalize();
		final Display display = new Display();
		final Shell shell = new Shell(display);
		shell.setText("NorteRex - " + repository);
		shell.setLayout(new FillLayout());

		final Preferences preferences = new Preferences();
		final SimpleAppContext context = new SimpleAppContext(preferences, DefaultAgentRegistry.createDefault());
		// The threads are daemons, so background work that is still running does not keep the JVM
		// alive once main returns.
		final Executor executor = Executors.newCachedThreadPool(Thread.ofPlatform().daemon().factory());

		final SashForm sash = new SashForm(shell, SWT.HORIZONTAL);
		final TreeModel treeModel = new TreeModel();
		final RepositoryTree repositoryTree = RepositoryTree.create(treeModel, new TreeConfig(true), new TreeExecutor(display),
		                                                           new RootChangeLog(), new GitCommitRefsProvider(), new RefSource());
		addCommitDetailsMenu(repositoryTree.createControl(sash), new ActionHost(shell));
		treeModel.add(repository);

		final AgentService agents = new AgentService(context, executor, shell);
		final AppServices services = new AppServices(context, new RepositoryRegistry(), executor, TaskProgress.NONE);
		final AgentTabView agentTab = new AgentTabView(services, new RepositoryManager(), new ViewHost(new Group(sash, SWT.NONE)),
		                                               agents, new LogWindowStandIn());
		final RepositoryRef repositoryRef = new RepositoryRef(repository);
		agentTab.openConversation(repositoryRef, AgentConversationInput.NEW, List.of(), null, null);
		// The tree gets one quarter of the width and the Agent tab three quarters.
		sash.setWeights(1, 3);

		final AgentRegistry agentRegistry = context.getAi().getAgentRegistry();
		// When an agent command fires with an agent's key, chooseAgent switches the Agent tab to
		// that agent.
		final AgentCommands agentCommands = new AgentCommands(key -> chooseAgent(agentTab, repositoryRef, agentRegistry, key));
		// The same object is registered twice, once as commands and once as tools; the casts
		// choose which register overload runs.
		DefaultAgentRegistry.register((CommandRegistry) agentCommands);
		DefaultAgentRegistry.register((ToolRegistry) agentCommands);

		// The environment is given display::asyncExec, so the work it schedules runs on the UI
		// thread.
		final ActionRegistrar registrar = new ActionRegistrar(ProductEdition.FULL, new RepositoryProvider(new ActiveRepository(repository)),
		                                                      new MainWindow(shell), new MenuHost(shell), agentCommands, new Services(), new BindingSet(),
		                                                      new ExtraBindings(), context, new Env(display::asyncExec), new Conf(), new Prompts(),
		                                                      new Timer(), new FileDialogs(), new Exporter(), new Panels(),
		                                                      () -> new Wrapper(new Recorder()), new Hooks(), null, null, null, new Licensing(),
		                                                      new Reporter(), new RepoStore(), preferences, new Locks(), new Lifecycle(true), null,
		                                                      repositoryTree, new CommitStore(), new ActionFilter(), new FileSource(), null,
		                                                      new Cache(), null, new Stashes());

		shell.setSize(1200, 800);
		shell.open();
		// When readAndDispatch finds no pending event, sleep waits for the next one instead of
		// spinning.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// The registrar is disposed while the display still exists.
		registrar.dispose();
		display.dispose();
	}

	// "Run Codex" and the like: the Agent tab asks that agent next.
	private static void chooseAgent(AgentTabView agentTab, RepositoryRef repository, AgentRegistry agents, AgentKey key) {
		// Each agent whose key matches opens a new conversation with a prompt request for that
		// agent and empty text. If no agent matches, nothing happens.
		for (AgentContext agent : agents.getAgents()) {
			if (DefaultAgentRegistry.keyOf(agent).equals(key)) {
				final AgentChoice choice = new AgentChoice(new AgentId(agent.agentId()), agents.getAgentName(agent));
				agentTab.openConversation(repository, AgentConversationInput.NEW, List.of(), new PromptRequest(choice, "", agents.getConfig(agent)), null);
			}
		}
	}

	// The repository tree's context menu: the commit details of the selected repository.
	private static void addCommitDetailsMenu(Tree tree, ActionHost host) {
		final Menu menu = new Menu(tree);
		final MenuItem details = new MenuItem(menu, SWT.PUSH);
		details.setText("Commit Details");
		// The action is rebuilt each time the menu shows, so it follows the current selection. It
		// exists only for exactly one selected item, and otherwise the entry is disabled. It is
		// kept in the item's data for the Selection listener.
		menu.addListener(SWT.Show, event -> {
			final TreeItem[] selection = tree.getSelection();
			final CommitDetailsAction action = selection.length == 1
					? new CommitDetailsAction(false, (TreeNode) selection[0].getData(), DetailsTarget.WINDOW, host) : null;
			details.setData(action);
			details.setEnabled(action != null && action.isEnabled());
		});
		// Only an enabled item can be chosen, and an enabled item always holds an action.
		details.addListener(SWT.Selection, event -> ((CommitDetailsAction) details.getData()).run());
		tree.setMenu(menu);
	}
}

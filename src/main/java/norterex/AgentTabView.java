/*
 * Hosts one AgentRepositoryView per repository in a tab strip placed above a card panel, which
 * shows either the selected view's control or a placeholder label. Opening a conversation,
 * snapshot or item goes through getOrCreateView. It looks the view up by normalized root path,
 * creates and registers it with a tab on first use, refreshes it with the repository and callback,
 * and selects its tab; the tool view is then opened or activated. Selection changes switch the
 * active view and the window title, and closing a tab removes its map entry, tab and view.
 */
package norterex;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Agent UI with one tab per repository.
 * <p>
 * Every repository gets its own AgentRepositoryView, keyed by its normalized root path.
 *
 */
public final class AgentTabView extends ToolView {
  @NotNull
  private final AppServices services;
  @NotNull
  private final RepositoryManager repositoryManager;
  @NotNull
  private final AgentService agentService;
  @NotNull
  private final LogWindowOpener logWindow;

  /**
   * Insertion order follows view creation; normalized keys make "a/./b" and "a/b" share one view.
   */
  private final @NotNull Map<Path, AgentRepositoryView> viewsByPath =
      new LinkedHashMap<>();

  private TabStrip tabFolder;
  private CardPanel conversationPanel;
  private Control placeholder;
  @Nullable
  private AgentRepositoryView selectedView;

  AgentTabView(@NotNull AppServices services,
      @NotNull RepositoryManager repositoryManager, @NotNull ViewHost parent,
      @NotNull AgentService agentService, @NotNull LogWindowOpener logWindow) {
    super(parent, "agents");
    this.services = services;
    this.repositoryManager = repositoryManager;
    this.agentService = agentService;
    this.logWindow = logWindow;
    setTitle("Agent");
    initialize();
  }

  @Override
  @NotNull
  protected Control createContent(@NotNull Composite parent) {
    Composite container = WidgetFactory.createComposite(parent);
    tabFolder = new TabStrip("Agent repository tab folder", container);
    conversationPanel = new CardPanel(container);
    placeholder = WidgetFactory.createLabel(conversationPanel);
    ((Label) placeholder)
        .setText("Open an Agent conversation from a repository.");
    // The placeholder is shown until a tab is selected and whenever no tab is selected.
    conversationPanel.showControl(placeholder);
    tabFolder.setSelectionHandler(this::onTabSelected);
    tabFolder.setCloseHandler((Consumer<AgentRepositoryView>) this::closeView);
    // Shows the repository path of the tab under the mouse as tooltip
    tabFolder.addListener(SWT.MouseMove, evt -> {
      // Hit-tests each tab's bounds; the cast relies on every tab's data being the
      // AgentRepositoryView attached in getOrCreateView.
      for (int i = 0; i < tabFolder.getTabCount(); i++) {
        if (tabFolder.getTabBounds(i).contains(evt.x, evt.y)) {
          tabFolder.setToolTipText(
              ((AgentRepositoryView) ((TabStripItem) tabFolder.getTabs().get(i)).getData())
                  .getRepositoryPath().toString());
          return;
        }
      }
      // Clears the tooltip when the mouse is over no tab.
      tabFolder.setToolTipText(null);
    });
    LayoutBuilder layout = LayoutBuilder.create(container);
    layout.add(tabFolder);
    layout.addFilling(conversationPanel);
    return container;
  }

  @Override
  @Nullable
  protected Control createShell(@NotNull Shell parent) {
    return null;
  }

  @Override
  protected void dispose() {
    // Each remaining view is disposed before the map is cleared, then the base view is disposed.
    for (AgentRepositoryView view : viewsByPath.values()) {
      view.dispose();
    }
    viewsByPath.clear();
    selectedView = null;
    super.dispose();
  }

  final void openConversation(@NotNull RepositoryRef repo,
      @NotNull AgentConversationInput conversation,
      @NotNull List attachments,
      @Nullable PromptRequest request,
      @Nullable AgentViewCallback callback) {
    // The view is created or refreshed before the request is forwarded, and updateVisibility
    // afterwards brings the tool view forward.
    getOrCreateView(repo, callback).getMonitor()
        .openConversation(conversation, attachments, request);
    updateVisibility();
  }

  private void openSnapshot(@NotNull AgentSnapshot snapshot,
      @Nullable AgentViewCallback callback) {
    // The repository comes from the snapshot's source context, which must be an
    // SgAgentConversation, otherwise IllegalStateException is thrown.
    getOrCreateView(requireConversation(snapshot.getSource()).getRepository(),
        callback).getMonitor().openSnapshot(snapshot, true);
    updateVisibility();
  }

  private void openItem(@NotNull RepositoryRef repo, @NotNull AgentItem item,
      @Nullable AgentViewCallback callback) {
    getOrCreateView(repo, callback).getMonitor().openItem(item);
    updateVisibility();
  }

  @NotNull
  private AgentRepositoryView getOrCreateView(@NotNull RepositoryRef repo,
      @Nullable AgentViewCallback callback) {
    // Path.normalize only removes redundant "." and ".." elements and does not resolve symbolic
    // links.
    Path key = repo.getRootPath().normalize();
    AgentRepositoryView view = viewsByPath.get(key);
    if (view == null) {
      AgentRepositoryView created = new AgentRepositoryView(services, repositoryManager,
          agentService, logWindow, this, conversationPanel, repo);
      // Hidden on creation; the card panel shows it only once its tab is selected.
      created.getControl().setVisible(false);
      viewsByPath.put(key, created);
      TabStripItem tab = tabFolder.addTab(tabTitle(created), created);
      // The callback keeps the tab title's badge count in step with the monitor.
      created.getMonitor()
          .onCountChanged(() -> updateTabTitle(created, tab));
      view = created;
    }
    // Runs for existing views too, so the latest repository and callback replace earlier ones.
    view.update(repo, callback);
    tabFolder.setSelectedTab(findTab(view));
    return view;
  }

  private void onTabSelected() {
    if (selectedView != null) {
      // The old view is deactivated before the new selection is read and activated.
      selectedView.setActive(false);
    }
    selectedView = (AgentRepositoryView) tabFolder.getSelectedData();
    conversationPanel
        .showControl(selectedView != null ? selectedView.getControl() : placeholder);
    if (selectedView != null) {
      setTitle("Agent - " + tabTitle(selectedView));
      selectedView.setActive(true);
    } else {
      setTitle("Agent");
    }
  }

  private void closeView(@NotNull AgentRepositoryView view) {
    // The assertion checks that the key from getRepositoryPath maps to exactly this view.
    Checks.assertTrue(viewsByPath.remove(view.getRepositoryPath()) == view);
    findTab(view).remove();
    view.dispose();
  }

  @NotNull
  private TabStripItem findTab(@NotNull AgentRepositoryView view) {
    // Matches by identity; orElseThrow throws NoSuchElementException when no tab holds the view.
    return (TabStripItem) tabFolder.getTabs().stream()
        .filter(tab -> ((TabStripItem) tab).getData() == view).findFirst().orElseThrow();
  }

  @NotNull
  private String tabTitle(@NotNull AgentRepositoryView view) {
    RepositoryEntry entry = services.getRepositoryRegistry()
        .findByPath(view.getRepositoryPath());
    // Prefers the registry name, otherwise the last path segment, for example "repo" for
    // /work/repo.
    return entry != null ? entry.getName() : view.getRepositoryPath().getFileName()
        .toString();
  }

  private void updateTabTitle(@NotNull AgentRepositoryView view, @NotNull TabStripItem tab) {
    int count = view.getMonitor().getBadgeCount();
    // A count of 3 gives "repo (3)", and a count of 0 gives just "repo".
    tab.setTitle(tabTitle(view) + (count > 0 ? " (" + count + ")" : ""));
  }

  private void updateVisibility() {
    if (isShown()) {
      activate();
    } else {
      open();
    }
  }

  @NotNull
  private static SgAgentConversation requireConversation(
      @NotNull AgentSnapshotSource snapshot) {
    if (snapshot.getContext() instanceof SgAgentConversation conversation) {
      return conversation;
    }
    throw new IllegalStateException(
        "Agent snapshot requires SgAgentConversation context.");
  }
}

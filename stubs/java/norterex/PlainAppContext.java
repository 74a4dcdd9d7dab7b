// Stands in for the larger NorteRex program's application context: its managers and settings, each a stand-in.
package norterex;

import com.syntevo.norterex.AppContext;
import org.jetbrains.annotations.NotNull;

public class PlainAppContext implements AppContext {
	private final MainFrame mainFrame = new MainFrame();
	private final Sink sink = new Sink();
	private final ViewManager viewManager = new ViewManager();
	private final HostingManager hostingManager = new HostingManager();
	private final GitSettings gitSettings = new GitSettings();
	private final MergeTools mergeTools = new MergeTools();
	private final GitCommands gitCommands = new GitCommands();
	private final Accounts accounts = new Accounts();
	// The settings sections the actions are handed; nothing here reads them.
	private final Object settings = new Object();

	@Override public @NotNull MainFrame getMainFrame() { return mainFrame; }
	@Override public @NotNull ActionSupport getActionSupport() { return () -> sink; }
	@Override public @NotNull ViewManager getViewManager() { return viewManager; }
	@Override public @NotNull HostingManager getHostingManager() { return hostingManager; }
	@Override public @NotNull GitSettings getGitSettings() { return gitSettings; }
	@Override public @NotNull MergeTools getMergeTools() { return mergeTools; }
	@Override public @NotNull Accounts getAccounts() { return accounts; }
	@Override public @NotNull Perspectives getPerspectives() { return () -> new Action("Reset Layout", false); }
	@Override public @NotNull SettingsStore getSettingsStore() { return (name, fallbackName) -> settings; }

	@Override
	public @NotNull GitAccess getGit() {
		return new GitAccess() {
			@Override public @NotNull GitCommands getCommands() { return gitCommands; }
			@Override public @NotNull Object getCommitMessages() { return settings; }
		};
	}

	@Override public @NotNull Object getFilterSettings() { return settings; }
	@Override public @NotNull Object getToolSettings() { return settings; }
	@Override public @NotNull Object getUserSettings() { return settings; }
	@Override public @NotNull Object getCredentials() { return settings; }
	@Override public @NotNull Object getReleaseNotes() { return settings; }
	@Override public @NotNull Object getLogSettings() { return settings; }
	@Override public @NotNull Object getCommitSettings() { return settings; }
	@Override public @NotNull Object getTextResources() { return settings; }
	@Override public @NotNull Object getRecentRepositories() { return settings; }
	@Override public @NotNull Object getLogFiles() { return settings; }
	@Override public @NotNull Object getDiffSettings() { return settings; }
	@Override public @NotNull Object getFileAssociations() { return settings; }
	@Override public @NotNull Object getIndexSettings() { return settings; }
	@Override public @NotNull Object getGlobalStashSettings() { return settings; }
	@Override public @NotNull Object getSubmoduleSettings() { return settings; }
	@Override public @NotNull Object getHosts() { return settings; }
}

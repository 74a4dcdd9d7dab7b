/*
 * Declares the services an application context exposes, as an interface only. Top-level getters
 * return managers and settings sections. Four nested interfaces narrow access to the action sink,
 * to git commands and commit messages, to the perspective reset action, and to settings sections
 * looked up by name. Every getter is marked non-null, so callers need no null checks on what they
 * get back.
 */
package com.syntevo.norterex;

import norterex.Accounts;
import norterex.Action;
import norterex.GitCommands;
import norterex.GitSettings;
import norterex.HostingManager;
import norterex.MainFrame;
import norterex.MergeTools;
import norterex.Sink;
import norterex.ViewManager;
import org.jetbrains.annotations.NotNull;

/**
 * The application's managers and settings, as the main window's actions reach them. The settings sections typed
 * {@code Object} are handed on to the actions unread.
 */
public interface AppContext {

	@NotNull MainFrame getMainFrame();

	@NotNull ActionSupport getActionSupport();

	@NotNull ViewManager getViewManager();

	@NotNull HostingManager getHostingManager();

	@NotNull GitSettings getGitSettings();

	@NotNull MergeTools getMergeTools();

	@NotNull GitAccess getGit();

	@NotNull Accounts getAccounts();

	@NotNull Perspectives getPerspectives();

	@NotNull SettingsStore getSettingsStore();

	@NotNull Object getFilterSettings();

	@NotNull Object getToolSettings();

	@NotNull Object getUserSettings();

	@NotNull Object getCredentials();

	@NotNull Object getReleaseNotes();

	@NotNull Object getLogSettings();

	@NotNull Object getCommitSettings();

	@NotNull Object getTextResources();

	@NotNull Object getRecentRepositories();

	@NotNull Object getLogFiles();

	@NotNull Object getDiffSettings();

	@NotNull Object getFileAssociations();

	@NotNull Object getIndexSettings();

	@NotNull Object getGlobalStashSettings();

	@NotNull Object getSubmoduleSettings();

	@NotNull Object getHosts();

	/**
	 * Gives access to the action machinery only through its sink.
	 */
	interface ActionSupport {
		@NotNull Sink getSink();
	}

	/**
	 * Pairs the git command runner with the commit messages, which are typed Object like the other
	 * settings sections.
	 */
	interface GitAccess {
		@NotNull GitCommands getCommands();

		@NotNull Object getCommitMessages();
	}

	interface Perspectives {
		@NotNull Action getResetAction();
	}

	interface SettingsStore {
		/**
		 * Both names must be non-null. How an implementation chooses between the name and the
		 * fallback name is up to that implementation.
		 */
		@NotNull Object getSection(@NotNull String name, @NotNull String fallbackName);
	}
}

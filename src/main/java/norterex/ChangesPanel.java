package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * What the changes panel's menu actions, tasks and progress listener use: its check state, its refresh and its four
 * views, which hear when background work starts and finishes.
 */
abstract class ChangesPanel {

	final ProgressListener primaryView;
	final ProgressListener secondaryView;
	final ProgressListener detailView;
	final ProgressListener statusView;

	ChangesPanel(@NotNull ProgressListener primaryView, @NotNull ProgressListener secondaryView, @NotNull ProgressListener detailView, @NotNull ProgressListener statusView) {
		this.primaryView = primaryView;
		this.secondaryView = secondaryView;
		this.detailView = detailView;
		this.statusView = statusView;
	}

	// Checks or unchecks the selected entries.
	abstract void setChecked(boolean checked);

	abstract void refresh();
}

// Stands in for the larger NorteRex program's changes panel: it keeps the check state and counts refreshes.
package norterex;

import org.jetbrains.annotations.NotNull;

class PlainChangesPanel extends ChangesPanel {
	boolean checked;
	int refreshes;

	PlainChangesPanel(@NotNull ProgressListener primaryView, @NotNull ProgressListener secondaryView, @NotNull ProgressListener detailView, @NotNull ProgressListener statusView) {
		super(primaryView, secondaryView, detailView, statusView);
	}

	@Override
	void setChecked(boolean checked) {
		this.checked = checked;
	}

	@Override
	void refresh() {
		refreshes++;
	}
}

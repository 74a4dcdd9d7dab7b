package norterex;

import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

/**
 * The main window. Exit closes its shell, which ends the program's event loop.
 */
final class MainWindow implements Ui {

	private final Shell shell;

	MainWindow(@NotNull Shell shell) {
		this.shell = shell;
	}

	@Override
	public @NotNull Shell getShell() {
		return shell;
	}

	// About, Preferences and Close Repository open parts of the larger program: listed, but disabled here.
	@Override
	public @NotNull Action getAboutAction() {
		return new Action("About NorteRex", false);
	}

	@Override
	public @NotNull Action getPreferencesAction() {
		return new Action("Preferences", false);
	}

	@Override
	public @NotNull Action getExitAction() {
		return new Action("Exit", true) {
			@Override
			public void run() {
				shell.close();
			}
		};
	}

	@Override
	public @NotNull Action getCloseAction() {
		return new Action("Close Repository", false);
	}
}

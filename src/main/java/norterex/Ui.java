package norterex;

import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

/**
 * A window and the actions it provides itself.
 */
interface Ui {

	@NotNull Shell getShell();

	/**
	 * Every getter is not-null: a window provides all its actions.
	 */
	@NotNull Action getAboutAction();

	@NotNull Action getPreferencesAction();

	@NotNull Action getExitAction();

	@NotNull Action getCloseAction();
}

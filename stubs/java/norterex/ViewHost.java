// Stand-in for the main window's docking host of tool views: here a view simply fills a shell.
package norterex;

import org.eclipse.swt.widgets.Shell;

final class ViewHost {
	private final Shell shell;

	ViewHost(Shell shell) {
		this.shell = shell;
	}

	Shell getShell() {
		return shell;
	}

	void setTitle(String title) {
		shell.setText(title);
	}

	boolean isShown() {
		return shell.isVisible();
	}

	void open() {
		shell.open();
	}

	void activate() {
		shell.setActive();
	}
}

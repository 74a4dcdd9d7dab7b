// Stand-in for the main window's docking host of tool views: here a view simply fills a shell.
package norterex;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

final class ViewHost {
	private final Shell shell;
	private final Composite area;

	ViewHost(Shell shell) {
		this.shell = shell;
		this.area = shell;
	}

	// A view docked in a titled area of the main window.
	ViewHost(Group area) {
		this.shell = area.getShell();
		this.area = area;
		area.setLayout(new FillLayout());
	}

	Shell getShell() {
		return shell;
	}

	// Where the view's content goes.
	Composite getArea() {
		return area;
	}

	void setTitle(String title) {
		if (area instanceof Group group) {
			group.setText(title);
		}
		else {
			shell.setText(title);
		}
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

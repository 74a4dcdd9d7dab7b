// Stand-in for the main window's docking host of tool views: here a view simply fills a titled area of the window.
package norterex;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

final class ViewHost {
	private final Group area;

	ViewHost(Group area) {
		this.area = area;
		area.setLayout(new FillLayout());
	}

	Shell getShell() {
		return area.getShell();
	}

	// Where the view's content goes.
	Composite getArea() {
		return area;
	}

	void setTitle(String title) {
		area.setText(title);
	}

	boolean isShown() {
		return area.getShell().isVisible();
	}

	void open() {
		area.getShell().open();
	}

	void activate() {
		area.getShell().setActive();
	}
}

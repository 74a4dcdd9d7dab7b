// Stands in for the larger NorteRex program's frame around a window's views.
package norterex;

public class MainFrame {
	private final FrameOwner owner = new FrameOwner();
	private final Workbench workbench = new Workbench();

	FrameOwner getOwner() {
		return owner;
	}

	Workbench getWorkbench() {
		return workbench;
	}

	Object createBinding(ActionMap actions) {
		return new Object();
	}
}

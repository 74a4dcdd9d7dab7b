// Stands in for the larger NorteRex program's view manager.
package norterex;

public class ViewManager {
	ViewState getViewState() {
		return new ViewState();
	}

	Toolbars getToolbars() {
		return new Toolbars();
	}

	static class Toolbars {
		ToolbarFactory getFactory() {
			return new ToolbarFactory();
		}
	}
}

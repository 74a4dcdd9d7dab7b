package norterex;

import org.eclipse.swt.SWT;

/**
 * The ids of the actions every window has.
 */
final class StandardActionIds {

	// On macOS About lives in the application menu.
	static final boolean HAS_APP_MENU = "cocoa".equals(SWT.getPlatform());

	static final AgentKey ABOUT = AgentKey.of("help.about");
	static final AgentKey PREFERENCES = AgentKey.of("edit.preferences");
	static final AgentKey EXIT = AgentKey.of("file.exit");
	static final AgentKey CLOSE_REPOSITORY = AgentKey.of("file.close-repository");
	static final AgentKey CLOSE_WINDOW = AgentKey.of("file.close-window");

	private StandardActionIds() {
	}
}

package norterex;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Puts a window's actions into its menu bar: one menu per id prefix (the text before the first dot), one item per
 * action, labelled and enabled as the action says. Choosing an item runs the action; with Shift held, the alternate
 * action registered under the same id runs instead.
 */
class MenuHost {

	private static final List<String> MENUS = List.of("file", "edit", "view", "repository", "branch", "local", "log", "review", "tools", "help");

	private final Shell shell;
	@Nullable
	private ActionMap alternateActions;

	MenuHost(@NotNull Shell shell) {
		this.shell = shell;
	}

	// The registrar is still filling the map when it calls this: the menu bar is built when the executor gets to it.
	void install(@NotNull ActionMap actions, @NotNull Owner owner, @NotNull UiExecutor executor) {
		executor.execute(() -> fill(actions));
	}

	// The default action belongs on the toolbar's drop-down button, which the larger program builds; the menu bar has none.
	void setDefaultAction(@NotNull Action action) {
	}

	void setAlternateActions(@NotNull ActionMap actions) {
		this.alternateActions = actions;
	}

	// Switching the layout belongs to the larger program's views.
	@NotNull Action createLayoutAction(boolean horizontal) {
		return new Action(horizontal ? "Horizontal Layout" : "Vertical Layout", false);
	}

	private void fill(@NotNull ActionMap actions) {
		Menu bar = new Menu(shell, SWT.BAR);
		Map<String, Menu> menus = new HashMap<>();
		List<AgentKey> keys = new ArrayList<>(actions.keys());
		keys.sort(Comparator.comparingInt(key -> rank(menuName(key))));
		for (AgentKey key : keys) {
			Action action = actions.require(key);
			MenuItem item = new MenuItem(menus.computeIfAbsent(menuName(key), name -> createMenu(bar, name)), SWT.PUSH);
			item.setText(action.getLabel());
			item.setToolTipText(action.getHint());
			item.setEnabled(action.isEnabled());
			item.addListener(SWT.Selection, event -> {
				boolean alternate = alternateActions != null && (event.stateMask & SWT.SHIFT) != 0;
				(alternate ? alternateActions : actions).require(key).run();
			});
		}
		shell.setMenuBar(bar);
	}

	private @NotNull Menu createMenu(@NotNull Menu bar, @NotNull String name) {
		MenuItem title = new MenuItem(bar, SWT.CASCADE);
		title.setText(Character.toUpperCase(name.charAt(0)) + name.substring(1));
		Menu menu = new Menu(shell, SWT.DROP_DOWN);
		title.setMenu(menu);
		return menu;
	}

	private static @NotNull String menuName(@NotNull AgentKey key) {
		int dot = key.key().indexOf('.');
		return dot < 0 ? key.key() : key.key().substring(0, dot);
	}

	private static int rank(@NotNull String menuName) {
		int index = MENUS.indexOf(menuName);
		return index < 0 ? MENUS.size() : index;
	}
}

/*
 * Maps theme keys to fixed RGB values and hands out SWT colours for them, creating each on its
 * first request and caching it by key in a static map. The RGB table is filled once in the static
 * initializer. get is the only place colours are created, and getColor forwards to it. The
 * remaining methods apply a given colour or style name to a control and keep no state of their
 * own.
 */
package norterex;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

/**
 * The theme's colours by key. Colours are created once and live as long as the program.
 */
final class ColorRegistry {

	/**
	 * Theme key to RGB; written only by the static initializer below.
	 */
	private static final Map<String, RGB> THEME = new HashMap<>();
	/**
	 * Created colours by key; once an entry exists it is returned for every later call, whatever
	 * display is passed.
	 */
	private static final Map<String, Color> COLORS = new HashMap<>();

	static {
		THEME.put("table.auxiliary.foregroundDark", new RGB(96, 96, 96));
		THEME.put("agent.output.header.background", new RGB(236, 239, 244));
		THEME.put("agent.output.header.foreground", new RGB(40, 44, 52));
		THEME.put("agent.output.prompt.background", new RGB(225, 236, 250));
		THEME.put("agent.output.prompt.foreground", new RGB(20, 50, 100));
		THEME.put("agent.output.result.background", new RGB(226, 244, 230));
		THEME.put("agent.output.result.foreground", new RGB(20, 80, 40));
		THEME.put("agent.output.failure.background", new RGB(250, 228, 228));
		THEME.put("agent.output.failure.foreground", new RGB(130, 20, 20));
		THEME.put("agent.output.body.background", new RGB(255, 255, 255));
		THEME.put("agent.output.body.foreground", new RGB(30, 30, 30));
		THEME.put("agent.output.errorForeground", new RGB(190, 30, 30));
		THEME.put("agent.output.skippedRuns.bar", new RGB(200, 200, 200));
		THEME.put("agent.output.status.running", new RGB(30, 120, 220));
		THEME.put("agent.output.status.completed", new RGB(40, 160, 70));
		THEME.put("agent.output.status.failed", new RGB(210, 40, 40));
		THEME.put("markdown.background", new RGB(244, 244, 244));
		THEME.put("info", new RGB(120, 120, 120));
		// The compare table's colours: per match kind the row colour, the one of a row with coloured segments, the side marker's.
		THEME.put("compare.table.similarity", new RGB(232, 228, 250));
		// Each ".moving" colour is slightly lighter than its base row colour and each ".head" a
		// much darker tone, e.g. similarity 232,228,250, moving 236,233,251, head 140,120,210.
		THEME.put("compare.table.similarity.moving", new RGB(236, 233, 251));
		THEME.put("compare.table.similarity.head", new RGB(140, 120, 210));
		THEME.put("compare.table.inPlace", new RGB(255, 244, 204));
		THEME.put("compare.table.inPlace.moving", new RGB(255, 248, 222));
		THEME.put("compare.table.inPlace.head", new RGB(220, 180, 50));
		THEME.put("compare.table.creation", new RGB(222, 240, 255));
		THEME.put("compare.table.creation.moving", new RGB(233, 245, 255));
		THEME.put("compare.table.creation.head", new RGB(80, 150, 220));
		THEME.put("compare.table.modified", new RGB(218, 228, 252));
		THEME.put("compare.table.modified.moving", new RGB(230, 238, 253));
		THEME.put("compare.table.modified.head", new RGB(90, 125, 215));
		THEME.put("compare.table.added", new RGB(216, 244, 216));
		THEME.put("compare.table.added.moving", new RGB(230, 249, 230));
		THEME.put("compare.table.added.head", new RGB(70, 165, 70));
		THEME.put("compare.table.removed", new RGB(250, 220, 220));
		THEME.put("compare.table.removed.moving", new RGB(252, 233, 233));
		THEME.put("compare.table.removed.head", new RGB(205, 75, 75));
		// These three have no ".moving" or ".head" variants; ColorPalette asks for them by their
		// bare names.
		THEME.put("compare.table.default", new RGB(200, 200, 200));
		THEME.put("compare.table.ignored", new RGB(236, 236, 236));
		THEME.put("compare.table.inactive", new RGB(224, 224, 224));
	}

	private ColorRegistry() {
	}

	public static @NotNull Color get(@NotNull String key, @NotNull Display display) {
		// A key missing from the table yields black, and that black is cached under the key too;
		// the colour is made on the display of the first call for that key.
		return COLORS.computeIfAbsent(key, k -> new Color(display, THEME.getOrDefault(k, new RGB(0, 0, 0))));
	}

	public static @NotNull Color getColor(@NotNull String key, @NotNull Display display) {
		// Same lookup and cache as get.
		return get(key, display);
	}

	public static void setBackground(@NotNull Color color, @NotNull Control control) {
		control.setBackground(color);
	}

	public static void setForeground(@NotNull Color color, @NotNull Control control) {
		control.setForeground(color);
	}

	/** Names how the theme paints the control's background, such as "no-selection" or "inherit". */
	public static void setBackgroundStyle(@NotNull String style, @NotNull Control control) {
		// Only records the style name as control data under "norterex.backgroundStyle"; nothing in
		// this class paints with it.
		control.setData("norterex.backgroundStyle", style);
	}
}

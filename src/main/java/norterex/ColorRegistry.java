package norterex;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

/**
 * The theme's colours by key. Colours are created once and live as long as the program.
 */
final class ColorRegistry {

	private static final Map<String, RGB> THEME = new HashMap<>();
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
	}

	private ColorRegistry() {
	}

	public static @NotNull Color get(@NotNull String key, @NotNull Display display) {
		return COLORS.computeIfAbsent(key, k -> new Color(display, THEME.getOrDefault(k, new RGB(0, 0, 0))));
	}

	public static @NotNull Color getColor(@NotNull String key, @NotNull Display display) {
		return get(key, display);
	}

	static {
		THEME.put("info", new RGB(120, 120, 120));
	}
}

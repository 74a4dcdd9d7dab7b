/*
 * Draws one-pixel horizontal rules in a given colour on a GC; top and bottom rules are drawn the
 * same way, at the y given.
 */
package norterex;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.jetbrains.annotations.NotNull;

/**
 * Draws the one-pixel rules above and below a band of lines.
 */
final class LineDrawer {

	private LineDrawer() {
	}

	public static void drawTopRule(int x, int y, int width, @NotNull Color color, @NotNull GC gc) {
		drawRule(x, y, width, color, gc);
	}

	public static void drawBottomRule(int x, int y, int width, @NotNull Color color, @NotNull GC gc) {
		drawRule(x, y, width, color, gc);
	}

	private static void drawRule(int x, int y, int width, @NotNull Color color, @NotNull GC gc) {
		gc.setForeground(color);
		gc.setLineWidth(1);
		// The end is x + width - 1, so the rule covers exactly width pixels.
		gc.drawLine(x, y, x + width - 1, y);
	}
}

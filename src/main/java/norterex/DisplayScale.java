package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

/**
 * The factor by which the display scales drawn sizes, and the GC state that smooth drawing changes.
 */
final class DisplayScale {

	private DisplayScale() {
	}

	/** Returns 1 at 96 DPI, 2 at 192 DPI, and so on; at least 1. */
	public static int getScale(@NotNull Display display) {
		return Math.max(1, Math.round(display.getDPI().x / 96f));
	}

	public static int scaleOf(@NotNull Control control) {
		return getScale(control.getDisplay());
	}

	/** Turns antialiasing on and returns the previous setting for {@link #restoreGcState}. */
	public static int saveGcState(@NotNull GC gc) {
		final int antialias = gc.getAntialias();
		gc.setAntialias(SWT.ON);
		return antialias;
	}

	public static void restoreGcState(@NotNull GC gc, int antialias) {
		gc.setAntialias(antialias);
	}
}

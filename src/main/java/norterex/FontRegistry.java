package norterex;

import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The program's fonts; they live as long as the program.
 */
final class FontRegistry {

	private static @Nullable Display display;
	private static @Nullable Entry monospace;

	private FontRegistry() {
	}

	/** The monospace font at the system font's size; call it on the UI thread. */
	public static @NotNull Entry monospace() {
		if (monospace == null) {
			final Display display = Display.getCurrent();
			monospace = new Entry(new Font(display, "Monospace", display.getSystemFont().getFontData()[0].getHeight(), SWT.NORMAL));
		}
		return monospace;
	}

	record Entry(@NotNull Font font) {
	}

	// Binds the registry to the current SWT display.
	public static void ensureInitialized() {
		if (display == null) {
			display = Checks.notNull(Display.getCurrent());
		}
	}

	// Computes a value on the SWT thread and returns it to the calling thread.
	static <T> T compute(@NotNull Supplier<T> supplier, @Nullable Cacheable cacheable) {
		return Display.getDefault().syncCall(supplier::get);
	}
}

package norterex;

import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The program's fonts; they live as long as the program.
 */
final class FontRegistry {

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

	// The fonts are made on the UI thread: call it there.
	public static void ensureInitialized() {
		Checks.notNull(Display.getCurrent());
	}

	// Computes a value on the SWT thread and returns it to the calling thread.
	static <T> T compute(@NotNull Supplier<T> supplier, @Nullable Cacheable cacheable) {
		return Display.getDefault().syncCall(supplier::get);
	}

	private static final FontRegistry FONTS = new FontRegistry();
	private static @Nullable Font large;

	/** The fonts of the views; call it and their getters on the UI thread. */
	public static @NotNull FontRegistry getFonts() {
		return FONTS;
	}

	public @NotNull Font getDialogFont() {
		return Display.getCurrent().getSystemFont();
	}

	public @NotNull Font getTextFont() {
		return monospace().font();
	}

	/** The system font, half again as large. */
	public @NotNull Font getLargeFont() {
		if (large == null) {
			final Display display = Display.getCurrent();
			final FontData data = display.getSystemFont().getFontData()[0];
			large = new Font(display, data.getName(), Math.round(data.getHeight() * 1.5f), SWT.NORMAL);
		}
		return large;
	}

	/** Runs the task later on the UI thread unless the control is disposed by then. */
	public static void asyncExec(@NotNull Runnable task, @NotNull Control control) {
		if (!control.isDisposed()) {
			control.getDisplay().asyncExec(() -> {
				if (!control.isDisposed()) {
					task.run();
				}
			});
		}
	}

	public static void copyToClipboard(@NotNull String text) {
		ClipboardUtil.copyToClipboard(text);
	}
}

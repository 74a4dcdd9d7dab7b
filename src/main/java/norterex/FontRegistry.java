package norterex;

import java.util.function.Supplier;

import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Access to the SWT thread's fonts and what is computed from them.
 */
final class FontRegistry {

	private FontRegistry() {
	}

	/**
	 * Computes a value on the SWT thread and returns it to the calling thread.
	 */
	static <T> T compute(@NotNull Supplier<T> supplier, @Nullable Cacheable cacheable) {
		return Display.getDefault().syncCall(supplier::get);
	}
}

package norterex;

import org.eclipse.swt.graphics.GC;
import org.jetbrains.annotations.NotNull;

/**
 * Fits a text into a width on one line, ending a text that is too long with an ellipsis.
 */
final class TextWrapper {

	static final TextWrapper DEFAULT = new TextWrapper("...");

	private final @NotNull String ellipsis;

	private TextWrapper(@NotNull String ellipsis) {
		this.ellipsis = ellipsis;
	}

	public @NotNull String wrap(@NotNull String text, int width, @NotNull GC gc) {
		if (gc.stringExtent(text).x <= width) {
			return text;
		}
		int length = text.length();
		while (length > 0 && gc.stringExtent(text.substring(0, length) + ellipsis).x > width) {
			length--;
		}
		return text.substring(0, length) + ellipsis;
	}
}

package norterex;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;

final class ColorMixer {

	private ColorMixer() {
	}

	/** Returns a new colour, which the caller disposes: {@code ratio} of {@code second} over {@code first}. */
	public static @NotNull Color mix(@NotNull Color first, @NotNull Color second, double ratio) {
		return new Color(first.getDevice(),
		                 mix(first.getRed(), second.getRed(), ratio),
		                 mix(first.getGreen(), second.getGreen(), ratio),
		                 mix(first.getBlue(), second.getBlue(), ratio));
	}

	private static int mix(int first, int second, double ratio) {
		return (int) Math.round(first + (second - first) * ratio);
	}
}

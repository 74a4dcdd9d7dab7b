package norterex;

/**
 * The timing of the program's animations.
 */
final class AnimationTiming {

	private AnimationTiming() {
	}

	/** The time in milliseconds that a blinking mark is shown, and then hidden. */
	public static int getBlinkPeriod() {
		return 500;
	}
}

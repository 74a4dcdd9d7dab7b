package norterex;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Logs how long a step took.
 */
final class Timing {

	private static final Log LOG = LogFactory.getLog("norterex.timing");

	private Timing() {
	}

	/**
	 * Nanosecond clock reading, to be passed to log.
	 */
	public static long start() {
		return System.nanoTime();
	}

	public static void log(long start, @NotNull String step, @NotNull String details) {
		if (LOG.isEnabled()) {
			// Elapsed nanoseconds are cut to whole milliseconds: 2,500,000 ns logs "2 ms".
			LOG.log(step + " took " + (System.nanoTime() - start) / 1_000_000 + " ms: " + details);
		}
	}

	/**
	 * Prints end minus start unchanged as milliseconds, so it takes millisecond values, not
	 * start() readings. The supplier is called only when the log is enabled.
	 */
	public static void report(long start, long end, @NotNull Supplier<String> what, @NotNull Log log) {
		if (log.isEnabled()) {
			log.log(what.get() + " took " + (end - start) + " ms");
		}
	}
}

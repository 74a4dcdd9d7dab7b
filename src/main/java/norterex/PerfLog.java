package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The agent panel's name of {@link Timing}.
 */
final class PerfLog {
    private PerfLog() {
    }

    public static long start() {
        return Timing.start();
    }

    public static void log(long start, @NotNull String step, @NotNull String details) {
        Timing.log(start, step, details);
    }
}

package norterex;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

final class Timing {

	private Timing() {
	}

	public static void report(long start, long end, @NotNull Supplier<String> what, @NotNull Log log) {
		if (log.isEnabled()) {
			log.log(what.get() + " took " + (end - start) + " ms");
		}
	}
}

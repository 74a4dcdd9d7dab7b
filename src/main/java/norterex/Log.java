/*
 * Wraps a named java.util.logging Logger. log and debug write at FINE, warn at WARNING, and error
 * at SEVERE, with an optional throwable.
 */
package norterex;

import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A named log, written through java.util.logging.
 */
final class Log {

	private final Logger logger;

	Log(@NotNull String name) {
		this.logger = Logger.getLogger(name);
	}

	public boolean isEnabled() {
		return logger.isLoggable(Level.FINE);
	}

	public void log(@NotNull String message) {
		logger.fine(message);
	}

	public void debug(@NotNull Supplier<String> message) {
		// The supplier runs only when FINE is loggable, so a costly message is never built
		// otherwise.
		logger.fine(message);
	}

	public void warn(@NotNull String message) {
		logger.warning(message);
	}

	public void error(@NotNull String message) {
		error(message, null);
	}

	public void error(@NotNull String message, @Nullable Throwable ex) {
		logger.log(Level.SEVERE, message, ex);
	}
}

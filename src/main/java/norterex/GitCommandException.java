package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A Git command that failed.
 */
class GitCommandException extends Exception {
	GitCommandException(@NotNull String message) {
		super(message);
	}
}

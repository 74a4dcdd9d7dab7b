/*
 * A callback that receives the exception of a failed Git command.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

interface ErrorHandler {
	void handle(@NotNull GitCommandException ex);
}

package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Turns read content into a value of a type, which may take a Git command.
 */
interface ValueLoader {
	@Nullable
	Object loadValue(@NotNull Class<?> type, byte @NotNull [] content) throws GitCommandException;

	@Nullable
	static Object load(@NotNull ValueLoader loader, @NotNull Class<?> type, byte @NotNull [] content) throws GitCommandException {
		return loader.loadValue(type, content);
	}
}

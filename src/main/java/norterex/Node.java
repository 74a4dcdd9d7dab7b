package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An object of a settings tree.
 */
interface Node {
	@Nullable
	String getString(@NotNull String key, @Nullable String defaultValue);

	void setString(@NotNull String key, @NotNull String value);
}

package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads a value from an item of a settings list; null skips the item.
 */
interface Mapper {
	@Nullable
	Object fromPart(@NotNull Node part);
}

package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Writes a value into a new item of a settings list.
 */
interface PartWriter {
	void toPart(@NotNull Object value, @NotNull Node part);
}

/*
 * Reads a value from a read source, or gives null; reading may throw IOException.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

interface ValueReader {
	@Nullable
	Object read(@NotNull ReadSource source) throws IOException;
}

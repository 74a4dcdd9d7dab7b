package norterex;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Where a value is read from.
 */
interface ReadSource {
	@NotNull
	InputStream open() throws IOException;
}

package norterex;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

final class SourceAdapters {

	private SourceAdapters() {
	}

	// The source's whole content, as value loaders take it.
	public static byte @NotNull [] adapt(@NotNull ReadSource source) throws IOException {
		try (InputStream in = source.open()) {
			return in.readAllBytes();
		}
	}
}

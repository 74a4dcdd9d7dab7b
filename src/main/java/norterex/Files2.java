package norterex;

import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

final class Files2 {

	private Files2() {
	}

	public static boolean isFile(@NotNull Path path) {
		return Files.isRegularFile(path);
	}
}

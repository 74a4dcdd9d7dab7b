/*
 * Loads settings from a YAML file and writes them back. Loading falls back to empty settings and
 * raises the error flag when the file is missing, unreadable or not a mapping. Saving writes only
 * dirty settings unless forced, and goes through a temporary file.
 */
package norterex;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Reads and writes settings as YAML files.
 */
final class SettingsFiles {

	private SettingsFiles() {
	}

	// A missing or unreadable file sets the flag and gives empty settings.
	@NotNull
	static Settings load(@NotNull Path path, @NotNull ChangeNotifier notifier, @NotNull ErrorFlag errorFlag) {
		Settings settings = new Settings();
		try (Reader reader = Files.newBufferedReader(path)) {
			// SafeConstructor builds only plain maps, lists and scalars. A document whose top
			// level is not a mapping, such as a bare list or an empty file, leaves the settings
			// empty.
			if (new Yaml(new SafeConstructor(new LoaderOptions())).load(reader) instanceof Map<?, ?> map) {
				settings.readFrom(map);
			}
			else {
				errorFlag.set(true);
			}
		}
		catch (NoSuchFileException e) {
			errorFlag.set(true);
		}
		catch (IOException | RuntimeException e) {
			SettingsFile.log.warn("Failed to read " + path + ": " + e);
			errorFlag.set(true);
			// Starts over with fresh settings, so values read before the failure are dropped.
			settings = new Settings();
		}
		// The notifier is attached only after the flag is reset. Changes marked while reading
		// therefore never reach it, and fresh settings start clean.
		settings.setDirty(false);
		settings.setNotifier(notifier);
		return settings;
	}

	// Writes the settings if they changed or if forced; true if written.
	static boolean save(@NotNull Settings settings, @NotNull Path path, boolean force) {
		if (!force && !settings.isDirty()) {
			return false;
		}

		// Cleared before writing, so a change made while the file is written marks the settings
		// dirty again.
		settings.setDirty(false);
		Map map = new LinkedHashMap();
		settings.writeTo(map);
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		try {
			Path directory = path.toAbsolutePath().getParent();
			Files.createDirectories(directory);
			// The temporary file sits in the target's own directory. The atomic move can then swap
			// it in whole, so readers never see a half-written file.
			Path temp = Files.createTempFile(directory, path.getFileName().toString(), ".tmp");
			Files.writeString(temp, new Yaml(options).dump(map));
			Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			return true;
		}
		catch (IOException e) {
			SettingsFile.log.error("Failed to write " + path, e);
			// Marks the settings dirty again so the next save tries once more.
			settings.setDirty(true);
			return false;
		}
	}

	@NotNull
	static Path getBackupDirectory(@NotNull Path path) {
		// A sibling of the settings file: for "conf/settings.yml" this is "conf/backup".
		return path.resolveSibling("backup");
	}
}

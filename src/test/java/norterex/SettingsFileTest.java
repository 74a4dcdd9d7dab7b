/*
 * Checks that SettingsFile, given a YAML path that does not exist, loads the settings.xml beside
 * it, reports an unreadable XML in the shared failed-path set, and on save writes YAML and moves
 * the XML into a backup folder. Each test works in its own temporary directory, and moveFiles is
 * also tested on its own.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

class SettingsFileTest {
	/**
	 * The "t" value exceeds the int range, so it is a Long, which is also what SnakeYAML loads
	 * such a number as. "zoom" must come back as a string, not a number, for the loaded YAML to
	 * equal this map.
	 */
	private static final Map<String, Object> EXPECTED = Map.of("user", "Jörg", "on", true, "w", 800, "t", 1700000000000L,
			"zoom", "1.25", "win", Map.of("x", 10), "repos", List.of(Map.of("path", "/w/app"), "/w/b"), "favs", List.of());

	@TempDir
	Path dir;
	private final Set<Path> failed = new HashSet<>();

	private static final class TestSettingsFile extends SettingsFile {
		TestSettingsFile(Path path, Set failedPaths) {
			super(path, () -> {}, failedPaths);
		}
	}

	/**
	 * Copies the settings into a plain map so they can be compared with EXPECTED, which is by
	 * content, so key order does not matter.
	 */
	private static Map<String, Object> values(SettingsFile file) {
		Map<String, Object> values = new LinkedHashMap<>();
		file.settings.writeTo(values);
		return values;
	}

	@Test
	void xmlFallbackIsMigratedToYamlOnSave() throws IOException {
		Path xml = dir.resolve("settings.xml");
		Files.copy(getClass().getResourceAsStream("settings.xml"), xml);
		TestSettingsFile file = new TestSettingsFile(dir.resolve("settings.yml"), failed);

		assertEquals(EXPECTED, values(file));
		assertTrue(failed.isEmpty());
		// The reference "cur" must resolve to the very object at the head of repos, compared by
		// identity, not by equality.
		List repos = file.settings.getList("repos").copy();
		assertSame(repos.get(0), file.getReference(file.settings, "cur"));
		// Resolving favs gives the first repos entry and a null, even though writeTo shows favs as
		// an empty list.
		assertEquals(Arrays.asList(repos.get(0), null), file.getCollection(file.settings.getList("favs")));

		// After saving with true, the YAML must hold the same values, the XML must be gone and a
		// copy kept under backup.
		file.save(true);
		assertEquals(EXPECTED, new Yaml().load(Files.readString(dir.resolve("settings.yml"))));
		assertFalse(Files.exists(xml));
		assertTrue(Files.exists(dir.resolve("backup/settings.xml")));

		TestSettingsFile reloaded = new TestSettingsFile(dir.resolve("settings.yml"), failed);
		assertEquals(EXPECTED, values(reloaded));
		// A file just loaded from YAML starts with no unsaved changes.
		assertFalse(reloaded.settings.isDirty());
	}

	@Test
	void brokenXmlIsReportedAndGivesEmptySettings() throws IOException {
		// The unclosed tag makes the XML unparsable.
		Path xml = Files.writeString(dir.resolve("settings.xml"), "<settings");
		TestSettingsFile file = new TestSettingsFile(dir.resolve("settings.yml"), failed);
		assertEquals(Set.of(xml), failed);
		assertTrue(file.settings.getKeys().isEmpty());
	}

	@Test
	void moveFilesKeepsWhatCouldNotBeMoved() throws IOException {
		Path existing = Files.writeString(dir.resolve("a.xml"), "<a/>");
		Path missing = dir.resolve("b.xml");
		List<Path> paths = new ArrayList<>(List.of(existing, missing));
		// moveFiles removes each path it moved from the list, so only the file that does not exist
		// is left.
		SettingsFile.moveFiles(paths);
		assertEquals(List.of(missing), paths);
		assertTrue(Files.exists(dir.resolve("backup/a.xml")));
	}
}

package norterex;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.syntevo.norterex.Preferences;

class PreferencesTest {
	@Test
	void valuesSurviveARestart(@TempDir Path dir) {
		System.setProperty(Preferences.SETTINGS_DIRECTORY_PROPERTY, dir.toString());
		try {
			Preferences preferences = new Preferences();
			assertEquals(3, preferences.getInt("view.outputWeight", 3));
			preferences.setBoolean("ai.agent.output.wordWrap", true);
			preferences.setInt("view.outputWeight", 5);
		}
		finally {
			System.clearProperty(Preferences.SETTINGS_DIRECTORY_PROPERTY);
		}

		Preferences restarted = new Preferences(dir);
		assertTrue(restarted.getBoolean("ai.agent.output.wordWrap", false));
		assertEquals(5, restarted.getInt("view.outputWeight", 3));
	}
}

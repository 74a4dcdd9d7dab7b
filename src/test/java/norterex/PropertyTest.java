/*
 * Tests how typed settings read system properties: an int property returns its default when unset
 * or unparseable and is clamped into its range, and a boolean property returns its default for
 * anything other than a recognised value.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PropertyTest {

	/**
	 * The properties are JVM-wide, so they are cleared to keep later tests on their defaults.
	 */
	@AfterEach
	void clear() {
		System.clearProperty("changes.moveDetection.modifiedBlockDetectionSimilarityThreshold");
		System.clearProperty("changes.moveDetection.minMovedSubBlockTokenCount");
		System.clearProperty("ai.agent.ui.beepOnFinish");
	}

	@Test
	void intPropertyGivesDefaultSetValueAndRespectsRange() {
		final ModifiedBlockSimilarityThresholdProp threshold = new ModifiedBlockSimilarityThresholdProp();
		assertEquals(55, threshold.getValue());
		System.setProperty("changes.moveDetection.modifiedBlockDetectionSimilarityThreshold", "70");
		assertEquals(70, threshold.getValue());
		System.setProperty("changes.moveDetection.modifiedBlockDetectionSimilarityThreshold", "250");
		// 250 is above the allowed range and is clamped to the maximum of 100.
		assertEquals(100, threshold.getValue());
		System.setProperty("changes.moveDetection.modifiedBlockDetectionSimilarityThreshold", "abc");
		// A value that does not parse falls back to the default of 55, not to the last good value.
		assertEquals(55, threshold.getValue());

		// declared through the short name IntProp, with a minimum
		final MinMovedSubBlockTokenCountProp minCount = new MinMovedSubBlockTokenCountProp();
		assertEquals(12, minCount.getValue());
		System.setProperty("changes.moveDetection.minMovedSubBlockTokenCount", "-3");
		// -3 is below the minimum and comes back as 1.
		assertEquals(1, minCount.getValue());
	}

	@Test
	void booleanPropertyGivesDefaultAndSetValue() {
		final BeepOnFinishSetting beep = new BeepOnFinishSetting();
		assertTrue(beep.getValue());
		System.setProperty("ai.agent.ui.beepOnFinish", "false");
		assertFalse(beep.getValue());
		System.setProperty("ai.agent.ui.beepOnFinish", "maybe");
		// Text that is neither "true" nor "false" gives the default, true.
		assertTrue(beep.getValue());
	}
}

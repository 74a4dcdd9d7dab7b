/*
 * Checks the status indicator's timing helpers and that painting a completed status draws a dot in
 * the status colour while leaving the right side of the image untouched.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

class AgentStatusPainterTest {

	@Test
	void blinksAndBobsByTime() {
		assertTrue(AgentStatusPainter.isBlinkOn(0));
		// Blinking is on at time 0 and off after exactly one blink period; at 800 ms the bob
		// offset is -4 pixels.
		assertFalse(AgentStatusPainter.isBlinkOn(AnimationTiming.getBlinkPeriod()));
		assertEquals(-4, AgentStatusPainter.bobOffset(800));
	}

	@Test
	void paintsADotOfTheStatusColour() {
		final Display display = Display.getDefault();
		final Image image = new Image(display, 40, 30);
		final GC gc = new GC(image);
		try {
			AgentStatusPainter.paint(AgentRunStatus.COMPLETED, false, new Rectangle(0, 0, 40, 30), gc, display);
			final ImageData data = image.getImageData();
			assertEquals(ColorRegistry.get("agent.output.status.completed", display).getRGB(), data.palette.getRGB(data.getPixel(10, 15)));
			// Pixel (30, 15) lies outside the dot, so it must match the untouched corner pixel
			// (39, 0).
			assertEquals(data.palette.getRGB(data.getPixel(30, 15)), data.palette.getRGB(data.getPixel(39, 0)));
		}
		finally {
			gc.dispose();
			image.dispose();
		}
		// Given 30, totalWidth reports 20 pixels.
		assertEquals(20, AgentStatusPainter.totalWidth(display, 30));
	}
}

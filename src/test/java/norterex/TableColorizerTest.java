/*
 * Checks how TableColorizer picks colours from a ColorPalette. The static colorFor must hand back
 * the palette's own colour object, and an instance with fixed per-item states shows how ignored
 * items, missing side states and fallbacks decide the left, right and row colours. The shell the
 * palette needs is disposed in finally, even when an assertion fails.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class TableColorizerTest {

	@Test
	void kindsAndSidesGetThePaletteColours() {
		final Shell shell = new Shell(Display.getDefault());
		try {
			final ColorPalette palette = new ColorPalette(shell);
			assertSame(palette.getAddedColor(true, false), TableColorizer.colorFor(MatchKind.ChangeAdded, palette, true, false));
			// A null kind gives no colour.
			assertNull(TableColorizer.colorFor(null, palette, false, false));

			final TableColorizer colorizer = new TableColorizer(shell, palette) {
				protected MatchKind getDefaultState(Object item) {
					return MatchKind.ChangeModified;
				}

				protected MatchKind getLeftState(Object item) {
					return null;
				}

				protected MatchKind getRightState(Object item) {
					return MatchKind.ChangeAdded;
				}

				protected List getSegments(Object item) {
					return null;
				}

				protected boolean isIgnored(Object item) {
					return item.equals("ignored");
				}

				protected boolean allowsLeftFallback(Object item) {
					return true;
				}

				protected boolean allowsRightFallback(Object item) {
					return false;
				}
			};
			// Row 0 maps to the ignored item and every other row to "item".
			final TableData data = row -> row == 0 ? "ignored" : "item";
			// The ignored check wins over all states.
			assertSame(palette.getIgnoredColor(), colorizer.getLeftColor(0, data, false));
			// There is no left state and the left fallback is allowed, so the left side takes the
			// default state's modified colour.
			assertSame(palette.getModifiedColor(false, true), colorizer.getLeftColor(1, data, false));
			// The right side has its own added state, so its disallowed fallback is never needed.
			assertSame(palette.getAddedColor(false, true), colorizer.getRightColor(1, data, false));
			assertSame(palette.getModifiedColor(false, false), colorizer.getRowColor(1, data, false, false, false));
		}
		finally {
			shell.dispose();
		}
	}
}

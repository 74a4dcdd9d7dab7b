package norterex;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/**
 * The theme colours of a compare table: per match kind a row colour, one for rows with coloured segments and a
 * stronger one for the side markers ({@code head}).
 */
final class ColorPalette {

	@NotNull
	private final Control control;

	ColorPalette(@NotNull Control control) {
		this.control = control;
	}

	@NotNull
	Color getSimilarityColor(boolean moving, boolean head) {
		return get("similarity", moving, head);
	}

	@NotNull
	Color getInPlaceColor(boolean moving, boolean head) {
		return get("inPlace", moving, head);
	}

	@NotNull
	Color getCreationColor(boolean moving, boolean head) {
		return get("creation", moving, head);
	}

	@NotNull
	Color getModifiedColor(boolean moving, boolean head) {
		return get("modified", moving, head);
	}

	@NotNull
	Color getAddedColor(boolean moving, boolean head) {
		return get("added", moving, head);
	}

	@NotNull
	Color getRemovedColor(boolean moving, boolean head) {
		return get("removed", moving, head);
	}

	@NotNull
	Color getDefaultColor() {
		return get("default");
	}

	@NotNull
	Color getIgnoredColor() {
		return get("ignored");
	}

	@NotNull
	Color getInactiveColor() {
		return get("inactive");
	}

	@NotNull
	private Color get(@NotNull String kind, boolean moving, boolean head) {
		return get(kind + (head ? ".head" : moving ? ".moving" : ""));
	}

	@NotNull
	private Color get(@NotNull String name) {
		return ThemeKey.getColor(new ThemeKey("compare.table." + name), control);
	}
}

package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A header line of the rendered conversation: what the paint step draws over it and what a click on it does.
 *
 * @param id       the id of the row the line belongs to
 * @param foldable whether a click expands or collapses the row
 * @param fullRow  whether the label fills the line, with no marker, badge or detail
 * @param colorKey the theme key of the row's status colour
 */
record HeaderLine(@NotNull String id, @NotNull String label, @NotNull String detail, @NotNull String badge,
                   @NotNull EntryStatus status, boolean outcome, boolean prompt, boolean expanded, boolean foldable,
                   boolean fullRow, @NotNull String colorKey) {

	public @NotNull String getId() {
		return id;
	}

	public @NotNull String getLabel() {
		return label;
	}

	public @NotNull String getDetail() {
		return detail;
	}

	public @NotNull String getBadge() {
		return badge;
	}

	public @NotNull EntryStatus getStatus() {
		return status;
	}

	public boolean isOutcome() {
		return outcome;
	}

	public boolean isPrompt() {
		return prompt;
	}

	/**
	 * When false, a click on the line leaves the row's expansion unchanged.
	 */
	public boolean isFoldable() {
		return foldable;
	}

	public boolean isFullRow() {
		return fullRow;
	}

	/**
	 * This is a theme key, not a colour; it has to be resolved before painting.
	 */
	public @NotNull String getColorKey() {
		return colorKey;
	}

	public boolean isExpanded() {
		return expanded;
	}
}

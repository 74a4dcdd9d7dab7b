/*
 * Holds the lines one compare side shows, the origin of each line, and two flags: whether content
 * is present and whether the document was disposed. setLines replaces lines and origins with
 * immutable copies, and the getters return those copies.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The lines one side of a compare shows, each with the side it came from.
 */
class CompareDocument {

	/**
	 * Before the first setLines the document holds one empty line but no origins, so the two lists
	 * differ in size.
	 */
	@NotNull
	private List<String> lines = List.of("");
	@NotNull
	private List<LineOrigin> origins = List.of();
	private boolean contentPresent;
	/**
	 * dispose only sets this flag; nothing is released.
	 */
	private boolean disposed;

	boolean isDisposed() {
		return disposed;
	}

	void dispose() {
		disposed = true;
	}

	boolean isContentPresent() {
		return contentPresent;
	}

	void setContentPresent(boolean contentPresent) {
		this.contentPresent = contentPresent;
	}

	void setLines(@NotNull List<String> lines, boolean searchNearbyBlocks, @NotNull List<LineOrigin> origins,
			@Nullable TextMap textMap, @NotNull IgnoreMode ignoreMode) {
		// List.copyOf takes unmodifiable copies, so later changes to the caller's lists do not
		// show here, and a null element throws NullPointerException.
		this.lines = List.copyOf(lines);
		this.origins = List.copyOf(origins);
	}

	@NotNull
	List<String> getLines() {
		return lines;
	}

	@NotNull
	List<LineOrigin> getOrigins() {
		return origins;
	}
}

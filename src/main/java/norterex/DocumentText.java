package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Reads the current text of a compare document.
 */
final class DocumentText {

	@NotNull
	private final CompareDocument document;

	DocumentText(@NotNull CompareDocument document) {
		this.document = document;
	}

	@NotNull
	TextLines getText() {
		return new TextLines(document.getLines());
	}

	/** The number of characters, with one line end between lines. */
	long getLength() {
		long length = document.getLines().size() - 1;
		for (String line : document.getLines()) {
			length += line.length();
		}
		return length;
	}
}

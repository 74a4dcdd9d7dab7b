/*
 * Collects a conversation row's fields, some set directly and text through setBody, addLine and
 * addNote. build then produces a ConversationRow with the note placed above the text and the
 * header detail taken from summary or from the combined text's first line.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A conversation row while {@link ConversationModelBuilder} collects it.
 */
final class DisplayItem {

	final @NotNull String id;
	@NotNull ItemKind kind;
	@NotNull String title;
	@NotNull EntryStatus status;
	/**
	 * Rows start collapsed unless the builder changes this.
	 */
	@NotNull Expansion expansion = Expansion.COLLAPSED;
	long startedAt;
	/** The header's detail; when unset, the text's first line. */
	@Nullable String summary;
	private @NotNull String text = "";
	private @Nullable String note;

	DisplayItem(@NotNull String id, @NotNull ItemKind kind, @NotNull String title, @NotNull EntryStatus status) {
		this.id = id;
		this.kind = kind;
		this.title = title;
		this.status = status;
	}

	void setBody(@NotNull String text) {
		this.text = text;
	}

	void setDetail(@NotNull String text) {
		// Replaces the body like setBody; it does not set summary.
		setBody(text);
	}

	void addLine(@NotNull String line) {
		// The first line goes in without a leading newline, e.g. "a" then "b" gives "a\nb".
		text = text.isEmpty() ? line : text + "\n" + line;
	}

	/** Shows the note once, above the text. */
	void addNote(@NotNull String note) {
		// Later notes are ignored once one is set.
		if (this.note == null) {
			this.note = note;
		}
	}

	@NotNull ConversationRow build() {
		// A note "N" with empty text gives "N"; with text "T" it gives "N\nT".
		final String fullText = note == null ? text : note + (text.isEmpty() ? "" : "\n" + text);
		// Without a summary the detail comes from the combined text, so a note's first line leads
		// it when a note exists.
		final String detail = summary != null ? summary : ConversationModelBuilder.summarizeFirstLine(fullText, 160);
		// The row is built with the flag false and RowRole.DEFAULT.
		return new ConversationRow(id, kind, title, fullText, status, expansion, false, detail, RowRole.DEFAULT, startedAt);
	}
}

/*
 * An immutable row of the conversation display. The shorter constructor fills in defaults for the
 * trailing fields. Whether the row is expanded is derived from its expansion and the auto flag.
 * The with-methods return a copy that differs in one aspect and keep every other field.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * One row of the conversation display: a header and, when expanded, its text.
 *
 * @param autoExpanded whether an {@link Expansion#AUTO} row is shown expanded
 * @param startTime    {@link System#currentTimeMillis()} when the row's work started, or 0
 */
record ConversationRow(@NotNull String id, @NotNull ItemKind kind, @NotNull String title, @NotNull String text,
                       @NotNull EntryStatus status, @NotNull Expansion expansion, boolean autoExpanded,
                       @NotNull String detail, @NotNull RowRole role, long startTime) {

	ConversationRow(@NotNull String id, @NotNull ItemKind kind, @NotNull String title, @NotNull String text,
	                @NotNull EntryStatus status, @NotNull Expansion expansion, boolean autoExpanded) {
		// Defaults: no detail, the DEFAULT role and a start time of 0, meaning no start recorded.
		this(id, kind, title, text, status, expansion, autoExpanded, "", RowRole.DEFAULT, 0);
	}

	public boolean isExpanded() {
		// && binds tighter than ||, so EXPANDED is always open and AUTO is open only with
		// autoExpanded; any other expansion is closed.
		return expansion == Expansion.EXPANDED || expansion == Expansion.AUTO && autoExpanded;
	}

	public int lineCount() {
		// An empty text has 0 lines; otherwise there is one more line than newlines, so "a\nb"
		// gives 2 and "a\n" also gives 2.
		return text.isEmpty() ? 0 : StringUtils.countChar(text, '\n') + 1;
	}

	/**
	 * Copies every other field unchanged, including detail, role and startTime.
	 */
	public @NotNull ConversationRow withExpansion(@NotNull Expansion expansion, boolean autoExpanded) {
		return new ConversationRow(id, kind, title, text, status, expansion, autoExpanded, detail, role, startTime);
	}

	public @NotNull ConversationRow withRole(@NotNull RowRole role) {
		return new ConversationRow(id, kind, title, text, status, expansion, autoExpanded, detail, role, startTime);
	}

	public @NotNull String getId() {
		return id;
	}

	public @NotNull ItemKind getKind() {
		return kind;
	}

	public @NotNull String getTitle() {
		return title;
	}

	public @NotNull String getText() {
		return text;
	}

	public @NotNull EntryStatus getStatus() {
		return status;
	}

	public @NotNull String getDetail() {
		return detail;
	}

	public long getStartTime() {
		return startTime;
	}
}

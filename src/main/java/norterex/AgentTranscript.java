package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The rows of a conversation's display.
 *
 * @param maxItemRows the line count up to which an in-progress focused row starts expanded; 0 for no limit
 */
record AgentTranscript(@NotNull List<ConversationRow> rows, int maxItemRows) {

	/** Returns a copy in which the row with the given id is collapsed if it was expanded, else expanded. */
	public @NotNull AgentTranscript toggle(@NotNull String id) {
		return new AgentTranscript(rows.stream()
				.map(row -> !row.id().equals(id) ? row
						: row.withExpansion(row.isExpanded() ? Expansion.COLLAPSED : Expansion.EXPANDED, row.autoExpanded()))
				.toList(), maxItemRows);
	}

	public @NotNull List<ConversationRow> getRows() {
		return rows;
	}

	public @NotNull List<ConversationRow> getAreas() {
		return rows;
	}
}

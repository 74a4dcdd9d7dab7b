package norterex;

/**
 * Whether a conversation row shows its text: never, when the display decides, or always.
 */
enum Expansion {
	/**
	 * Only AUTO depends on ConversationRow.autoExpanded; the other two ignore it.
	 */
	COLLAPSED, AUTO, EXPANDED
}

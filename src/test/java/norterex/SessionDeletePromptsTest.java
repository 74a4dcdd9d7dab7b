/*
 * Checks the texts of the session delete dialog: singular or plural wording by count, and which
 * parts the message names depending on the note and worktree flags.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SessionDeletePromptsTest {

	@Test
	void namesWhatTheDeletionRemoves() {
		// For one session, with both flags true, the message names the note and the worktree.
		assertEquals("This will delete the stored Agent session data for this session, including the Git Note, settings area, "
		             + "session information, and the worktree. This operation can't be undone.",
		             SessionDeletePrompts.deleteMessage(1, true, true));
		// For two sessions, the notes are described as optional, and the worktree is not mentioned
		// when the last flag is false.
		assertEquals("This will delete the stored Agent session data for these sessions, including settings area and session information. "
		             + "If selected below, the Git Notes will also be deleted. This operation can't be undone.",
		             SessionDeletePrompts.deleteMessageWithNoteOption(2, true, false));
		assertEquals("Do you want to delete the selected Agent sessions?", SessionDeletePrompts.deleteTitle(2));
	}
}

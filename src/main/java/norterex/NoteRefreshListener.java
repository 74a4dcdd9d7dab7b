/*
 * Callback that AgentNoteWorkflow invokes with a repository root after handling note changes
 * there.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface NoteRefreshListener {
  void refresh(@NotNull RepositoryLocation root);
}

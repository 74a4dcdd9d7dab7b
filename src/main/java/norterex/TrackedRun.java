package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A run as its Git notes see it at one moment: what it runs on, its state, and the commits its notes hang on.
 */
final class TrackedRun {
  private final @NotNull String id;
  private final boolean usesGitNotes;
  private final boolean external;
  private final @Nullable Object target;
  private final @NotNull RunOutcome state;
  private final @NotNull List<String> noteRefs;
  private final @NotNull String agentName;

  /**
   * @param external whether the run was started outside this program, which does not track its notes
   * @param target   what the run works on, such as a {@link RepositoryRunTarget}
   */
  TrackedRun(final @NotNull String id, final boolean usesGitNotes, final boolean external, final @Nullable Object target,
             final @NotNull RunOutcome state, final @NotNull List<String> noteRefs, final @NotNull String agentName) {
    this.id = id;
    this.usesGitNotes = usesGitNotes;
    this.external = external;
    this.target = target;
    this.state = state;
    this.noteRefs = List.copyOf(noteRefs);
    this.agentName = agentName;
  }

  @NotNull String getId() {
    return id;
  }

  boolean usesGitNotes() {
    return usesGitNotes;
  }

  boolean isExternal() {
    return external;
  }

  @Nullable Object getTarget() {
    return target;
  }

  @NotNull RunOutcome getState() {
    return state;
  }

  @NotNull List<String> getNoteRefs() {
    return noteRefs;
  }

  @NotNull String getAgentName() {
    return agentName;
  }
}

package norterex;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

final class AgentNotes {
  private AgentNotes() {
  }

  /** One note to write per note ref of the run, in the same order. */
  static @NotNull List<GitNote> defaultNotes(final @NotNull TrackedRun run) {
    return run.getNoteRefs().stream().map(GitNote::new).toList();
  }

  static @NotNull GitNoteData noteData(final @NotNull TrackedRun run, final @NotNull AgentSettings settings) {
    final Map<String, String> fields = new LinkedHashMap<>();
    fields.put("run", run.getId());
    fields.put("agent", run.getAgentName());
    fields.put("client", settings.client());
    return new GitNoteData(fields);
  }

  /** The note of a run known by its id only. */
  static @NotNull GitNote noteForRun(final @NotNull String runId) {
    return new GitNote("", new GitNoteData(Map.of("run", runId)));
  }
}

package norterex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One run of an agent in a repository: launched through the agent registry with a prompt, its output read into its record.
 */
final class AgentRunHandle {
  /**
   * A fresh random id per handle; the tracked run in the Git notes goes by it.
   */
  private final @NotNull String id = UUID.randomUUID().toString();
  private final @NotNull AgentRegistry agents;
  private final @NotNull AgentContext agent;
  private final @NotNull Path workDir;
  private final @NotNull SessionLog log;
  private final @NotNull String agentName;
  private volatile @NotNull List<String> noteRefs;
  private volatile @Nullable AgentSession session;
  private volatile @Nullable AgentTask task;
  private volatile boolean stopRequested;

  AgentRunHandle(final @NotNull AgentRegistry agents, final @NotNull AgentContext agent, final @NotNull Path workDir,
                 final int index, final @NotNull AgentOptions options, final @NotNull Runnable onChange) {
    this.agents = agents;
    this.agent = agent;
    this.workDir = workDir;
    this.log = new SessionLog(index, agent, workDir.toString(), new LaunchSpec(options.model(), options.effort()), onChange);
    this.agentName = agents.getAgentName(agent);
    // The commit under HEAD at creation; empty where there is none, and then the run keeps no
    // notes.
    this.noteRefs = headCommit();
  }

  /** Launches the run, which goes on on the executor; where it cannot be launched, its record ends failed with the reason. */
  void launch(final @NotNull AgentRequest settings, final @NotNull String prompt, final @NotNull AgentOptions options,
              final @NotNull StartMode mode, final @Nullable String threadId, final @NotNull Executor executor,
              final @NotNull ProgressListener progress, final @NotNull Runnable onEnd) {
    // Logged first, so a run that fails to launch still shows its prompt.
    log.add(SectionKind.PROMPT, null, prompt);
    try {
      log.setLocalSessionArea(agents.isSupported(agent) ? agents.getWorkDir(agent) : null);
      final AgentRequest section = agents.prepareRequest(agent, settings);
      final AgentState state = agents.startRun(agent, section, workDir, options);
      final LaunchRequest request = new LaunchRequest(state, workDir, gitDir(workDir), Map.of(), section, options, null, null,
        mode, threadId, log, prompt);
      session = agents.createSession(agent, request, log);
      state.attach(session);
      // The callback frees the agent state before the owner's onEnd runs.
      task = agents.launchWithCallback(agent, state, () -> {
        agents.release(agent, state);
        onEnd.run();
      });
      // A stop that came before the task was set only raised the flag; it is carried out here.
      if (stopRequested) {
        task.stop();
      }
      // Launched only after the end callback is in place, so a quick end is not missed.
      agents.launch(agent, state, executor, progress);
    } catch (IOException | ParseException | RuntimeException ex) {
      // A launch failure ends the record failed and still calls onEnd, so the run is reported
      // finished.
      log.finish(RunOutcome.FAILED, null, AgentErrors.describe(ex));
      onEnd.run();
    }
  }

  @NotNull String getId() {
    return id;
  }

  /** The run as its Git notes see it: it uses them in a repository with a commit, which its notes hang on. */
  @NotNull TrackedRun getRun() {
    final Path name = workDir.getFileName();
    return new TrackedRun(id, !noteRefs.isEmpty(), false, new RepositoryRunTarget(new RepositoryLocation(workDir,
      name != null ? name.toString() : workDir.toString())), log.toRun().outcome(), noteRefs, agentName);
  }

  /** Reads the commit the run is on again, which the agent may have moved; tells whether it did. */
  boolean updateNoteRefs() {
    final List<String> current = headCommit();
    // Compares commit ids, so a changed or vanished HEAD counts as moved.
    final boolean changed = !current.equals(noteRefs);
    noteRefs = current;
    return changed;
  }

  @NotNull AgentRun getRecord() {
    return log.toRun();
  }

  void steer(final @NotNull String text) throws IOException {
    // Read once, as another thread may set the session meanwhile.
    final AgentSession running = session;
    if (running == null) {
      throw new IOException("The agent is not running.");
    }
    running.send(text);
  }

  void stop() {
    stopRequested = true;
    final AgentTask running = task;
    if (running != null) {
      running.stop();
    }
  }

  private @NotNull List<String> headCommit() {
    return GitLines.read(workDir, "rev-parse", "--verify", "-q", "HEAD");
  }

  /** The repository's Git directory: ".git", or where the ".git" file of a linked worktree points; null outside Git. */
  private static @Nullable Path gitDir(final @NotNull Path workDir) throws IOException {
    final Path dotGit = workDir.resolve(".git");
    if (Files.isRegularFile(dotGit)) {
      // A linked worktree's ".git" file holds "gitdir: <path>", relative to the worktree or
      // absolute.
      final String link = Files.readString(dotGit).strip();
      // A file without the "gitdir:" prefix gives null.
      return link.startsWith("gitdir:") ? workDir.resolve(link.substring("gitdir:".length()).strip()).normalize() : null;
    }
    return Files.isDirectory(dotGit) ? dotGit : null;
  }
}

/*
 * One class serves a CLI agent kind in every role the agent layer asks for: settings lookup,
 * session source, backend and output binding. Its settings live in the request section named by
 * its id. Its run state is a bare AgentState that the launched session attaches to. Its choice
 * lists are empty, so an options UI has nothing to offer. Output lines pass through unchanged and
 * are parsed, formatted and merged with the shared JSON helpers.
 */
package norterex;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An agent kind whose runs speak Claude's stream-json, and which has no options of its own to choose from.
 */
abstract class CliAgentType implements AgentContext, AgentSpi, AgentBackend, AgentSessionSource, AgentBinding {
  private final @NotNull String id;
  private final @NotNull String name;
  private final @NotNull String instructionsFile;

  CliAgentType(final @NotNull String id, final @NotNull String name, final @NotNull String instructionsFile) {
    this.id = id;
    this.name = name;
    this.instructionsFile = instructionsFile;
  }

  @Override
  public @NotNull String agentId() {
    return id;
  }

  @Override
  public void release(final @NotNull AgentContext context, final @NotNull AgentState state) {
  }

  @Override
  public @NotNull AgentState createSession(final @NotNull AgentContext context, final @NotNull AgentRequest request,
                                           final @NotNull Path workDir, final @NotNull AgentOptions defaults) {
    // Each run gets a new empty state; AgentTask reads the session through Asserts.requireNonNull,
    // so a task created before a session is attached throws IllegalStateException.
    return new AgentState();
  }

  @Override
  public @NotNull AgentRequest resolveSettings(final @NotNull AgentContext context, final @NotNull AgentRequest root) {
    // Settings for this kind are the root request's section keyed by the id, for example "claude"
    // for ClaudeAgentType.
    return root.section(id);
  }

  @Override
  public @NotNull Path resolveCodexMdPath(final @NotNull AgentContext context, final @NotNull Path workingDir) {
    // The file name comes from the constructor, for example CLAUDE.md for Claude, resolved inside
    // the working directory.
    return workingDir.resolve(instructionsFile);
  }

  @Override
  public @NotNull AgentOptions getDefaultOptions(final @NotNull AgentContext context) {
    // The defaults are built with null for all four constructor arguments.
    return new AgentOptions(null, null, null, null);
  }

  @Override
  public @NotNull List<ReasoningProfile> getProfiles(final @NotNull AgentContext context) {
    return List.of();
  }

  @Override
  public @NotNull List<String> getReasoningEffortLevels(final @NotNull AgentContext context) {
    return List.of();
  }

  @Override
  public @NotNull List<String> getModelNames(final @NotNull AgentContext context) {
    return List.of();
  }

  @Override
  public @NotNull List<String> getServiceTiers(final @NotNull AgentContext context) {
    return List.of();
  }

  @Override
  public @NotNull List<Integer> getContextWindowSizes(final @NotNull AgentContext context) {
    return List.of();
  }

  @Override
  public @NotNull String normalizeEffort(final @NotNull AgentContext context, final @Nullable String effort) {
    // A null effort, or one that TextValues.trimToNull maps to null, becomes the empty string, so
    // callers never get null.
    return Objects.requireNonNullElse(TextValues.trimToNull(effort), "");
  }

  @Override
  public @Nullable String normalizeServiceTier(final @NotNull AgentContext context, final @Nullable String serviceTier) {
    // This kind has no service tiers, so any input normalizes to null.
    return null;
  }

  @Override
  public void addSupportedKeys(final @NotNull AgentContext context, final @NotNull Set<String> keys) {
  }

  @Override
  public @NotNull AgentProcess startAsync(final @NotNull AgentContext context, final @NotNull AgentState state,
                                          final @NotNull Executor executor, final @NotNull ProgressListener progressListener) {
    return new AgentProcess(state, executor, progressListener);
  }

  @Override
  public @NotNull AgentTask startWithCallback(final @NotNull AgentContext context, final @NotNull AgentState state,
                                              final @NotNull Runnable onComplete) {
    // AgentTask takes the attached session at once and runs onComplete when that session's
    // termination completes.
    return new AgentTask(state, onComplete);
  }

  @Override
  public @NotNull String describe(final @NotNull AgentContext context) {
    return name;
  }

  @Override
  public @NotNull String getLabel(final @NotNull AgentContext context) {
    // Every CLI kind uses the fixed label "Model".
    return "Model";
  }

  @Override
  public @NotNull Map<String, String> loadSettings(final @NotNull AgentContext agent, final @NotNull SettingsDefinition definition) {
    return Map.of();
  }

  @Override
  public @NotNull StdoutFilter getStdoutFilter() {
    // Identity filter: every stdout line is kept as it is.
    return line -> line;
  }

  @Override
  public @NotNull JsonData wrapList(final @NotNull List<?> values) {
    return JsonValues.fromList(values);
  }

  @Override
  public @NotNull JsonItem parseLine(final @Nullable String line) {
    return JsonValues.parse(line);
  }

  @Override
  public @Nullable String formatLine(final @NotNull OutputLine outputLine) {
    return JsonValues.text(outputLine);
  }

  @Override
  public @NotNull JsonData mergeValue(final @NotNull JsonData newValue, final @NotNull JsonMergeOptions options) {
    return JsonMerger.merge(newValue, options);
  }

  @Override
  public boolean isNoise(final @NotNull OutputLine outputLine) {
    // No output line is treated as noise.
    return false;
  }

  @Override
  public @NotNull AgentBinding forContext(final @NotNull AgentContext context) {
    // The binding keeps no per-context state, so this same instance serves every context.
    return this;
  }
}

/*
 * Reads a Codex run's settings from its request section and falls back to fixed or agent defaults
 * when a key is absent. The settings are the executable, the command line template, the sandbox
 * mode, a cwd override and the default model and effort. Each getter reads the section again on
 * every call; nothing is cached, and only hasWorktree looks at the file system.
 */
package norterex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A Codex run's settings: the executable, the command line template, the sandbox and the defaults.
 */
final class CodexSession extends AgentState {
  /**
   * Its placeholders use the ${name} form of letters only that ConfigTemplates matches, so each of
   * the four names needs a value or a fallback when the template is resolved.
   */
  static final String DEFAULT_COMMAND_LINE = "-c model=${model} -c model_reasoning_effort=${effort} -c service_tier=${serviceTier}"
    + " -c model_context_window=${contextWindow} app-server";

  private final @NotNull AgentContext context;
  private final @NotNull CodexAgent agent;
  private final @NotNull AgentRequest section;
  private final @NotNull Path workDir;
  private final @NotNull AgentOptions defaults;

  CodexSession(final @NotNull AgentContext context, final @NotNull CodexAgent agent, final @NotNull AgentRequest section,
               final @NotNull Path workDir, final @NotNull AgentOptions defaults) {
    this.context = context;
    this.agent = agent;
    this.section = section;
    this.workDir = workDir;
    this.defaults = defaults;
  }

  @Nullable Path executable() {
    final String executable = section.get("executable");
    // An absent key gives null rather than a path, and Path.of throws InvalidPathException for a
    // string the file system cannot parse.
    return executable != null ? Path.of(executable) : null;
  }

  @NotNull String commandLine() {
    return Objects.requireNonNullElse(section.get("commandLine"), DEFAULT_COMMAND_LINE);
  }

  @NotNull SandboxMode sandbox() {
    final String mode = section.get("sandbox");
    // Upper-casing with Locale.ROOT lets "no_sandbox" match NO_SANDBOX under any default locale; a
    // name with no matching constant makes valueOf throw IllegalArgumentException.
    return mode != null ? SandboxMode.valueOf(mode.toUpperCase(Locale.ROOT)) : SandboxMode.NO_SANDBOX;
  }

  /** Whether the run's directory is a worktree of its own, as a linked worktree is: its ".git" is a file. */
  boolean hasWorktree() {
    // False both when ".git" is a directory, as in a main checkout, and when it is missing.
    return Files.isRegularFile(workDir.resolve(".git"));
  }

  @NotNull String cwdOverride() {
    // An unset key gives the empty string, never null.
    return Objects.requireNonNullElse(section.get("cwd"), "");
  }

  @NotNull String defaultModel() {
    // The configured default model wins; the agent's own default is used only when
    // defaults.model() is null.
    return Objects.requireNonNullElse(defaults.model(), agent.defaultModel());
  }

  @NotNull String defaultEffort() {
    // The configured effort is not returned as is but passed through the agent's normalisation
    // together with the context.
    return agent.normalizeEffort(context, defaults.effort());
  }
}

/*
 * Plugs a command-line coding agent into the host as a single shared instance that is also its own
 * context, binding and backend. It answers catalog queries (models, effort levels, service tiers,
 * context windows, profiles) and creates the session state. Its launch path takes the session's
 * command-line template, removes or fills the service-tier and context-window placeholders, and
 * expands the template into arguments. It then rejects user-supplied sandbox or approval overrides
 * and inserts managed `-c` options before `app-server` according to the session's sandbox mode. On
 * the output side it drops streaming notification lines from stdout and flags two fixed stderr
 * lines as noise. Every method that takes a context accepts only `INSTANCE` itself.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;

import java.io.IOException;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CodexAgent
  implements AgentSpi, AgentBinding, AgentSessionSource, AgentContext, ProviderOptions, AgentBackend {
  /**
   * The only instance, because the constructor is private; `checkContext` compares every passed
   * context against it by identity.
   */
  public static final CodexAgent INSTANCE = new CodexAgent();

  /**
   * When this flag reads true, `validateConfigString` and the launch path skip argument validation
   * and sandbox option insertion entirely.
   */
  private static final BooleanProperty disabledFlag = new DisabledFlagSource();

  private static final List SUPPORTED_MODELS =
    List.of("gpt-6.1-sol", "gpt-6-luna");
  private static final List REASONING_EFFORTS =
    List.of("minimal", "low", "medium", "high", "xhigh", "max", "ultra");
  private static final List SERVICE_TIERS = List.of("auto", "default", "flex", "priority");
  private static final List CONTEXT_WINDOWS = List.of(128_000, 1_050_000);
  /**
   * Returned as is by `getProfiles`; each profile pairs an id and label with a model and effort,
   * leaving service tier and context window null.
   */
  private static final List PROFILES = List.of(
    new ReasoningProfile("balanced", "Balanced", new AgentOptions("gpt-6-luna",
      "xhigh", null, null)),
    new ReasoningProfile(
      "deep-reasoning",
      "Deep Reasoning",
      new AgentOptions("gpt-6.1-sol", "max", null, null)
    )
  );
  /**
   * Matched by `isNoise` against the whole stderr line text, so a line with extra whitespace or
   * trailing text does not count as noise.
   */
  private static final Set STDERR_NOISE = Set.of(
    "Reading prompt from stdin...",
    "Reading additional input from stdin..."
  );
  /**
   * Prefixes of streamed JSON notifications; `filterNoise` suppresses stdout lines that begin with
   * any of them after leading whitespace.
   */
  private static final List STDOUT_NOTIFICATION_PREFIXES = List.of(
    "{\"method\":\"turn/diff/updated\",\"params\":",
    "{\"method\":\"item/commandExecution/outputDelta\",\"params\":",
    "{\"method\":\"item/agentMessage/delta\",\"params\":"
  );
  private static final StdoutFilter STDOUT_FILTER = CodexAgent::filterNoise;

  static boolean isDisabled() {
    return disabledFlag.getValue();
  }

  /**
   * Checks a configuration string before it is stored: placeholders are resolved through
   * `ConfigTemplates.resolve`, then every resulting argument from index 0 on is scanned, because
   * no executable element precedes it here.
   */
  static void validateConfigString(final @NotNull String configString) throws IOException, ParseException {
    if (isDisabled()) {
      return;
    }
    checkConfigArgs(
      ConfigTemplates.resolve(
        configString,
        ConfigTemplates::placeholder,
        null
      ),
      0
    );
  }

  private CodexAgent() {
  }

  @Override
  public @NotNull String agentId() {
    return "codex";
  }

  @Override
  public void release(final @NotNull AgentContext context, final @NotNull AgentState state) {
    // Only asserts the context and the state's presence; no cleanup happens here.
    checkContext(context);
    Asserts.requireNonNull(state);
  }

  @Override
  public @NotNull AgentState createSession(
    final @NotNull AgentContext context,
    final @NotNull AgentRequest request,
    final @NotNull Path workDir,
    final @NotNull AgentOptions defaults
  ) {
    checkContext(context);
    return new CodexSession(context, this, request, workDir, defaults);
  }

  @Override
  public @NotNull AgentRequest resolveSettings(final @NotNull AgentContext context, final @NotNull AgentRequest root) {
    checkContext(context);
    // Uses the agent id as the section name, so the settings live under the "codex" section of the
    // root request.
    return root.section(INSTANCE.agentId());
  }

  @Override
  public @NotNull Path resolveCodexMdPath(final @NotNull AgentContext context, final @NotNull Path workingDir) {
    checkContext(context);
    return codexMdPath(workingDir);
  }

  @Override
  public @NotNull AgentOptions getDefaultOptions(final @NotNull AgentContext context) {
    checkContext(context);
    return new AgentOptions(defaultModel(), defaultEffort(), null, null);
  }

  @Override
  public @NotNull List getProfiles(final @NotNull AgentContext context) {
    checkContext(context);
    return PROFILES;
  }

  @Override
  public @NotNull List getReasoningEffortLevels(final @NotNull AgentContext context) {
    checkContext(context);
    return reasoningEffortList();
  }

  @Override
  public @NotNull List getModelNames(final @NotNull AgentContext context) {
    checkContext(context);
    return modelList();
  }

  @Override
  public @NotNull List getServiceTiers(final @NotNull AgentContext context) {
    checkContext(context);
    return serviceTierList();
  }

  @Override
  public @NotNull List getContextWindowSizes(final @NotNull AgentContext context) {
    checkContext(context);
    return contextWindowList();
  }

  @Override
  public @NotNull String normalizeEffort(final @NotNull AgentContext context, final @Nullable String effort) {
    checkContext(context);
    // A null or blank effort falls back to the default "xhigh"; any other value passes through
    // unchecked against `REASONING_EFFORTS`.
    if (effort == null || effort.isBlank()) {
      return defaultEffort();
    }
    return effort;
  }

  @Override
  public @Nullable String normalizeServiceTier(final @NotNull AgentContext context, final @Nullable String serviceTier) {
    checkContext(context);
    final String tier = TextValues.trimToNull(serviceTier);
    // "default" is mapped to null, so a caller sees the default tier and "no tier" the same way.
    return tier == null || "default".equals(tier) ? null : tier;
  }

  @Override
  public void addSupportedKeys(final @NotNull AgentContext context, final @NotNull Set keys) {
    checkContext(context);
    Asserts.requireNonNull(keys);
    // These keys are added to the caller's set; existing entries are left as they are.
    keys.add("serviceTier");
    keys.add("contextWindow");
  }

  @Override
  public boolean isSupported(final @NotNull AgentContext context) {
    checkContext(context);
    return true;
  }

  @Override
  public @Nullable Path getWorkDir(final @NotNull AgentContext context) throws IOException {
    checkContext(context);
    return CodexHome.dir();
  }

  @Override
  public @NotNull String toPathString(final @NotNull Path path) {
    // Normalizes separators for command-line use, e.g. `C:\work\repo` becomes `C:/work/repo`;
    // forward slashes are untouched.
    return path.toString().replace('\\', '/');
  }

  @Override
  public @NotNull Map loadSettings(final @NotNull AgentContext context, final @NotNull SettingsDefinition definition) {
    checkContext(context);
    return Map.of();
  }

  @Override
  public @NotNull AgentSession createSession(
    final @NotNull AgentContext context,
    final @NotNull LaunchRequest request,
    final @NotNull SessionLog sessionLog
  ) throws IOException, ParseException {
    checkContext(context);
    // The session state is created by the other `createSession` overload, which is what makes this
    // cast hold.
    final CodexSession codex = (CodexSession)request.session();
    if (codex.executable() == null) {
      throw new IOException("Codex executable is not configured.");
    }
    // A resumed launch must carry a non-blank thread id, otherwise it fails before any arguments
    // are built.
    final String resumeThreadId = switch (request.startMode()) {
      case NEW -> null;
      case RESUME -> requireResumeThreadId(request.resumeThreadId());
    };

    final String prompt = request.prompt();
    final Integer contextWindow = request.options().contextWindow();
    final String serviceTier = request.options().serviceTier();
    // The service-tier pair is stripped first, then the context window is filled or removed, so
    // `LaunchArgs.buildArgs` receives a template whose placeholders it can resolve.
    final String effectiveTemplate = applyContextWindow(
      stripServiceTier(codex.commandLine(), serviceTier),
      contextWindow
    );
    // A blank or padded default tier is replaced with the literal "default" in the request passed
    // to the argument builder, matching the template from which the tier pair was already removed.
    final List userArgs = LaunchArgs.buildArgs(
      isDefaultTier(serviceTier) ? withServiceTier(request, "default") : request,
      effectiveTemplate,
      this
    );
    final List finalArgs;
    String workingDir;
    Path trustedDir;
    if (isDisabled()) {
      finalArgs = userArgs;
      workingDir = resolveWorkingDirectory(request, codex);
      trustedDir = null;
    } else {
      // Validation runs on the user's arguments before `applySandbox` inserts the managed
      // `approval_policy` and `permissions` options; in the other order the managed options would
      // be rejected as protected.
      validateUserArgs(userArgs);
      final SandboxMode mode = codex.sandbox();
      if (mode.isSandboxed() && !codex.hasWorktree()) {
        throw new IOException("Codex sandboxing requires a dedicated NorteRex worktree.");
      }
      final Path gitDir = request.gitDir();
      if (mode.isSandboxed() && gitDir == null) {
        throw new IOException("Codex sandboxing requires a repository Git directory.");
      }
      finalArgs = applySandbox(userArgs, mode, gitDir);
      // A sandboxed launch always runs in the request's work directory and trusts the Git
      // directory; otherwise a non-blank directory override on the session takes precedence.
      if (mode.isSandboxed()) {
        workingDir = request.workDir().toString();
        trustedDir = Asserts.requireNonNull(gitDir);
      } else {
        workingDir = resolveWorkingDirectory(request, codex);
        trustedDir = null;
      }
    }

    final ProcessSpec spec = new ProcessSpec(
      finalArgs,
      request.workDir(),
      "",
      prompt,
      Map.of()
    );
    final LaunchOptions options = new LaunchOptions(
      workingDir,
      prompt,
      request.options().model() != null ? request.options().model() : codex.defaultModel(),
      request.options().effort() != null ? request.options().effort() : codex.defaultEffort(),
      resumeThreadId
    );
    return new CodexLauncher(spec, sessionLog, options, trustedDir);
  }

  @Override
  public @NotNull String describe(final @NotNull AgentContext context) {
    checkContext(context);
    return displayName();
  }

  @Override
  public @NotNull String getLabel(final @NotNull AgentContext context) {
    checkContext(context);
    return effortLabel();
  }

  @Override
  public @NotNull AgentProcess startAsync(
    final @NotNull AgentContext context,
    final @NotNull AgentState state,
    final @NotNull Executor executor,
    final @NotNull ProgressListener progressListener
  ) {
    checkContext(context);
    // As in `startWithCallback`, the cast relies on the state coming from `createSession` above.
    return new CodexOutputReader((CodexSession)state, executor, progressListener);
  }

  @Override
  public @NotNull AgentTask startWithCallback(
    final @NotNull AgentContext context,
    final @NotNull AgentState state,
    final @NotNull Runnable terminatedCallback
  ) {
    checkContext(context);
    return new CodexCanceller((CodexSession)state, terminatedCallback);
  }

  @Override
  public @NotNull StdoutFilter getStdoutFilter() {
    return STDOUT_FILTER;
  }

  @Override
  public @NotNull JsonData wrapList(final @NotNull List values) {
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
    // Only stderr lines are checked; an identical stdout line is never noise.
    return outputLine.stream() == StreamKind.STDERR && STDERR_NOISE.contains(outputLine.text());
  }

  @Override
  public @NotNull AgentBinding forContext(final @NotNull AgentContext context) {
    checkContext(context);
    return this;
  }

  @NotNull String displayName() {
    return "Codex";
  }

  @NotNull String effortLabel() {
    return "Reasoning Effort";
  }

  @NotNull String defaultModel() {
    return "gpt-6.1-sol";
  }

  private @NotNull List modelList() {
    return SUPPORTED_MODELS;
  }
  private @NotNull List serviceTierList() {
    return SERVICE_TIERS;
  }
  private @NotNull List contextWindowList() {
    return CONTEXT_WINDOWS;
  }
  private @NotNull Path codexMdPath(final @NotNull Path workingDir) {
    return workingDir.resolve("codex.md");
  }
  private @NotNull String defaultEffort() {
    return "xhigh";
  }
  private @NotNull List reasoningEffortList() {
    return REASONING_EFFORTS;
  }

  private static @NotNull String resolveWorkingDirectory(final @NotNull LaunchRequest request, final CodexSession codex) {
    final String dirOverride = codex.cwdOverride();
    // A blank override means "use the request's work directory"; the override is read without a
    // null check, so the session must return a non-null string.
    return dirOverride.isBlank() ? request.workDir().toString() : dirOverride;
  }

  /** Substitutes the model context-window size into a command line's placeholder. */
  private static @NotNull String applyContextWindow(final @NotNull String commandLine, final @Nullable Integer contextWindow)
    throws IOException
  {
    final String placeholder = ConfigTemplates.placeholder("contextWindow");
    // Without a window value, the whole `-c model_context_window=<placeholder>` pair is removed; a
    // placeholder left in any other form then has no value and launch fails.
    if (contextWindow == null) {
      final String result = commandLine.replace("-c model_context_window=" + placeholder, "");
      if (result.contains(placeholder)) {
        throw new IOException("Codex context window is not configured.");
      }
      return result;
    }
    final String contextWindowValue = Integer.toString(contextWindow);
    // E.g. 128000 replaces every occurrence of the placeholder with "128000".
    return commandLine.replace(placeholder, contextWindowValue);
  }

  /** Drops the service-tier option pair when launch uses the default tier. */
  private static @NotNull String stripServiceTier(final @NotNull String commandLine, final @Nullable String serviceTier) {
    if (!isDefaultTier(serviceTier)) {
      return commandLine;
    }
    final String placeholder = ConfigTemplates.placeholder("serviceTier");
    return commandLine.replace("-c service_tier=" + placeholder, "");
  }

  private static boolean isDefaultTier(final @Nullable String serviceTier) {
    // Null, blank, "default" and " default " all count as the default tier; "flex" does not.
    return serviceTier == null || serviceTier.isBlank() || "default".equals(serviceTier.trim());
  }

  private static @NotNull List applySandbox(
    final @NotNull List userArgs,
    final @NotNull SandboxMode mode,
    final @Nullable Path gitDir
  ) throws IOException {
    return switch (mode) {
      case NO_SANDBOX -> applyNoSandboxArgs(userArgs);
      // Both restricted modes build the same options and differ only in the network flag from the
      // mode; `createSession` has already ensured gitDir is non-null for sandboxed modes.
      case WRITE_RESTRICTED_NO_NETWORK, WRITE_RESTRICTED ->
        applySandboxArgs(userArgs, Asserts.requireNonNull(gitDir), mode.networkEnabled());
    };
  }

  private static @NotNull List applyNoSandboxArgs(final @NotNull List userArgs) {
    final int appServerIndex = userArgs.indexOf("app-server");
    // An index below 1 means `app-server` is absent or is the first element, so the arguments are
    // returned unchanged.
    if (appServerIndex < 1) {
      return userArgs;
    }
    final List result = new ArrayList<>(userArgs);
    // Inserting at the same index in ascending order places the options just before `app-server`,
    // e.g. `[exe, app-server]` becomes `[exe, -c, approval_policy='on-request', -c,
    // approvals_reviewer='auto_review', app-server]`.
    result.add(appServerIndex, "-c");
    result.add(appServerIndex + 1, "approval_policy='on-request'");
    result.add(appServerIndex + 2, "-c");
    result.add(appServerIndex + 3, "approvals_reviewer='auto_review'");
    return List.copyOf(result);
  }

  private static @NotNull List applySandboxArgs(
    final @NotNull List userArgs,
    final @NotNull Path gitDir,
    final boolean networkEnabled
  ) throws IOException {
    final List result = new ArrayList<>(userArgs);
    final int appServerIndex = result.indexOf("app-server");
    // Unlike the no-sandbox case, a missing `app-server` is an error, because the permission
    // options could not be placed.
    if (appServerIndex < 1) {
      throw new IOException(
        "Codex sandboxing requires a native app-server command. Disable sandboxing for a custom launcher."
      );
    }
    result.add(appServerIndex, "-c");
    result.add(appServerIndex + 1, "features.request_permissions_tool=true");
    result.add(appServerIndex + 2, "-c");
    result.add(appServerIndex + 3, "approval_policy='on-request'");
    result.add(appServerIndex + 4, "-c");
    result.add(appServerIndex + 5, "approvals_reviewer='user'");
    result.add(appServerIndex + 6, "-c");
    result.add(appServerIndex + 7, "default_permissions='norterex-repository'");
    result.add(appServerIndex + 8, "-c");
    // The permission profile defined here is the one that `default_permissions` selects two
    // options earlier.
    result.add(appServerIndex + 9, buildPermissionsConfig(gitDir, networkEnabled));
    return List.copyOf(result);
  }

  /** Builds the managed NorteRex permission profile passed to Codex via `-c key=value`. */
  static @NotNull String buildPermissionsConfig(final @NotNull Path worktreeDir, final boolean allowNetwork) {
    // E.g. a Git directory `/r/.git` with network off yields
    // `permissions.norterex-repository={extends=':workspace',filesystem={':workspace_roots'={'.'='write'},'/r/.git'='write'},network={enabled=false}}`.
    final String absolutePath = worktreeDir.toAbsolutePath().normalize().toString();
    return "permissions.norterex-repository={extends=':workspace',"
      + "filesystem={':workspace_roots'={'.'='write'},"
      + quoteConfigValue(absolutePath) + "='write'},"
      + "network={enabled=" + allowNetwork + "}}";
  }

  /** Single-quotes a Codex config value, or escapes it in double quotes when single quotes cannot represent it. */
  static @NotNull String quoteConfigValue(final @NotNull String value) {
    // E.g. `/r/.git` becomes `'/r/.git'`, while `it's` contains a single quote and becomes
    // `"it's"` with double-quote escaping.
    return value.indexOf('\'') < 0 ? '\'' + value + '\'' : doubleQuote(value);
  }

  /** Encodes a string as a double-quoted literal with backslash escapes. */
  static @NotNull String doubleQuote(final @NotNull String value) {
    final StringBuilder out = new StringBuilder(value.length() + 2);
    out.append('"');
    for (int i = 0; i < value.length(); i++) {
      final char c = value.charAt(i);
      switch (c) {
        case '"' -> out.append("\\\"");
        case '\\' -> out.append("\\\\");
        case '\b' -> out.append("\\b");
        case '\f' -> out.append("\\f");
        case '\n' -> out.append("\\n");
        case '\r' -> out.append("\\r");
        case '\t' -> out.append("\\t");
        default -> {
          if (c > 0x1f && c != 0x7f) {
            out.append(c);
          } else {
            out.append(String.format(Locale.ROOT, "\\u%04X", (int)c));
          }
        }
      }
    }
    out.append('"');
    return out.toString();
  }

  private static void validateUserArgs(final @NotNull List userArgs) throws IOException, ParseException {
    // Index 0 holds the executable, so scanning starts at 1.
    checkConfigArgs(userArgs, 1);
  }

  /** Rejects sandboxing and approval overrides in Codex command arguments. */
  private static void checkConfigArgs(final @NotNull List args, final int firstValueIndex) throws IOException, ParseException {
    for (int i = firstValueIndex; i < args.size(); i++) {
      final String arg = (String)args.get(i);
      if ("-c".equals(arg) || "--config".equals(arg)) {
        // A trailing `-c` or `--config` is a parse error whose offset is the option's index, e.g.
        // `[exe, --config]` fails at offset 1.
        if (i + 1 >= args.size()) {
          throw new ParseException("Codex configuration option is missing its value.", i);
        }
        // Skips over the option's value so that it is not checked again as a separate argument.
        i++;
        if (isProtectedSetting((String)args.get(i))) {
          throw new IOException(
            "Codex sandboxing and approval settings must be configured using the Sandboxing selection."
          );
        }
      } else if (arg.startsWith("--config=")
        && isProtectedSetting(arg.substring("--config=".length())))
      {
        throw new IOException("Codex sandboxing and approval settings must be configured using the Sandboxing selection.");
      } else if (isProtectedFlag(arg)) {
        throw new IOException("Codex sandboxing and approval settings must be configured using the Sandboxing selection.");
      }
    }
  }

  private static boolean isProtectedSetting(final @NotNull String setting) {
    final int separator = setting.indexOf('=');
    // Only the part before the first '=' is compared, trimmed, e.g. `sandbox_mode=x` gives key
    // `sandbox_mode`, which the `sandbox_` prefix rule rejects.
    final String key = (separator >= 0 ? setting.substring(0, separator) : setting).trim();
    return "approval_policy".equals(key)
      || "approvals_reviewer".equals(key)
      || "default_permissions".equals(key)
      || "sandbox".equals(key)
      || key.startsWith("sandbox_")
      || "permissions".equals(key)
      || key.startsWith("permissions.");
  }

  private static boolean isProtectedFlag(final @NotNull String arg) {
    return "-s".equals(arg)
      || "--sandbox".equals(arg)
      || arg.startsWith("--sandbox=")
      || "-a".equals(arg)
      || "--ask-for-approval".equals(arg)
      || arg.startsWith("--ask-for-approval=")
      || "--full-auto".equals(arg)
      || arg.startsWith("--full-auto=")
      || "--dangerously-bypass-approvals-and-sandbox".equals(arg)
      || arg.startsWith("--dangerously-bypass-approvals-and-sandbox=")
      || "--yolo".equals(arg)
      || arg.startsWith("--yolo=")
      || arg.contains("danger-full-access");
  }

  private static @NotNull LaunchRequest withServiceTier(
    final @NotNull LaunchRequest request,
    final @NotNull String serviceTier
  ) {
    final AgentOptions options = request.options();
    // Rebuilds the whole request with only the service tier changed; model, effort and context
    // window carry over from the original options.
    return new LaunchRequest(
      request.session(),
      request.workDir(),
      request.gitDir(),
      request.environment(),
      request.settings(),
      new AgentOptions(options.model(), options.effort(), serviceTier, options.contextWindow()),
      request.timeout(),
      request.notifier(),
      request.startMode(),
      request.resumeThreadId(),
      request.sessionLog(),
      request.prompt()
    );
  }

  private static @Nullable OutputLine filterNoise(final @NotNull OutputLine line) {
    if (line.stream() != StreamKind.STDOUT) {
      return line;
    }
    final String text = line.text();
    int firstNonWhitespaceIndex = 0;
    // Leading whitespace is skipped, so an indented notification line is still matched by its
    // prefix.
    while (firstNonWhitespaceIndex < text.length() && Character.isWhitespace(text.charAt(firstNonWhitespaceIndex))) {
      firstNonWhitespaceIndex++;
    }
    for (final String prefix : (List<String>)STDOUT_NOTIFICATION_PREFIXES) {
      if (text.startsWith(prefix, firstNonWhitespaceIndex)) {
        // Returning null drops the line from stdout.
        return null;
      }
    }
    return line;
  }

  private static @NotNull String requireResumeThreadId(final @Nullable String threadId) throws IOException {
    if (threadId != null && !threadId.isBlank()) {
      return threadId;
    }
    throw new IOException("Codex thread ID is missing for this resumed Agent session.");
  }

  private static void checkContext(final @NotNull AgentContext context) {
    // The context must be this same object, not just an equal one.
    Asserts.check(context == INSTANCE);
  }
}

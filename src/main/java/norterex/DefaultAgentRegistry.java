/*
 * Holds the fixed set of agent kinds and routes every per-agent call to that agent's entry.
 * createDefault lists Codex, then Claude, then Dummy only when DummyAgentType.ENABLED is set, and
 * the same flag governs the command and tool keys that both register methods add. The constructor
 * indexes entries by trimmed, lower-cased agentId. Each public method resolves its agent through
 * getEntry, delegates to the entry's backend, SPI, session source or binding, and rejects a null
 * result where the contract is @NotNull. Both collections are built once and never changed
 * afterwards.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DefaultAgentRegistry implements AgentRegistry {
  /**
   * The register methods and keyOf share these keys, so a new agent kind needs a key here, a case
   * in keyOf and a line in both register methods.
   */
  private static final AgentKey codexKey = AgentKey.of("ai.agentRunCodex");
  private static final AgentKey claudeKey = AgentKey.of("ai.agentRunClaude");
  private static final AgentKey dummyKey = AgentKey.of("ai.agentRunDummy");
  private static final String codexLabel = Messages.get("Run Codex");
  private static final String claudeLabel = Messages.get("Run Claude");
  private static final String dummyLabel = Messages.get("Run Dummy");

  /**
   * The list order set here is the order getAgents reports later.
   */
  public static @NotNull DefaultAgentRegistry createDefault() {
    List<AgentEntry> agents = new ArrayList<>();
    agents.add(AgentEntry.of(CodexAgent.INSTANCE));
    agents.add(AgentEntry.of(ClaudeAgentType.INSTANCE));
    if (DummyAgentType.ENABLED) {
      agents.add(AgentEntry.of(DummyAgentType.INSTANCE));
    }
    return new DefaultAgentRegistry(agents);
  }

  /**
   * Adds the same key and label pairs as the ToolRegistry overload, so the two must be edited
   * together.
   */
  public static void register(@NotNull CommandRegistry commandRegistry) {
    if (commandRegistry == null) {
      throwNullCheck(0);
    }
    commandRegistry.add(codexKey, codexLabel);
    commandRegistry.add(claudeKey, claudeLabel);
    if (DummyAgentType.ENABLED) {
      commandRegistry.add(dummyKey, dummyLabel);
    }
  }

  public static void register(@NotNull ToolRegistry toolRegistry) {
    if (toolRegistry == null) {
      throwNullCheck(1);
    }
    toolRegistry.add(codexKey, codexLabel);
    toolRegistry.add(claudeKey, claudeLabel);
    if (DummyAgentType.ENABLED) {
      toolRegistry.add(dummyKey, dummyLabel);
    }
  }

  /**
   * Maps the runtime class of the agent to its key, and any other AgentContext type ends in
   * DiffException.
   */
  public static @NotNull AgentKey keyOf(@NotNull AgentContext agent) {
    if (agent == null) {
      throwNullCheck(2);
    }
    AgentKey key = switch (agent) {
      case CodexAgent ignored -> codexKey;
      case ClaudeAgentType ignored -> claudeKey;
      case DummyAgentType ignored -> dummyKey;
      default -> throw new DiffException();
    };
    if (key == null) {
      throwNullCheck(3);
    }

    return key;
  }

  /**
   * Agents in registration order, which getAgents returns as it stands.
   */
  private final @NotNull List<AgentContext> agents;
  /**
   * Entries keyed by normalized agentId, for the lookups in findAgent and getEntry.
   */
  private final @NotNull Map<String, AgentEntry> agentsByKey;

  private DefaultAgentRegistry(@NotNull List<AgentEntry> entries) {
    if (entries == null) {
      throwNullCheck(4);
    }
    // Order is kept in a separate list because Map.copyOf below gives no iteration order.
    List<AgentContext> orderedAgents = new ArrayList<>(entries.size());
    Map<String, AgentEntry> byKey = new LinkedHashMap<>();
    for (AgentEntry entry : entries) {
      AgentContext agent = entry.getContext();
      // Ids that differ only by case or surrounding spaces, such as " Codex " and "codex", become
      // the same key, so the second one fails the duplicate check.
      String key = normalizeKey(agent.agentId());
      Checks.check(!key.isBlank());
      Checks.check(!byKey.containsKey(key));

      orderedAgents.add(agent);
      byKey.put(key, entry);
    }

    // The copies are immutable, so the registry cannot change after construction.
    this.agents = List.copyOf(orderedAgents);
    this.agentsByKey = Map.copyOf(byKey);
  }

  @Override
  public @NotNull List<AgentContext> getAgents() {
    List result = this.agents;
    if (result == null) {
      throwNullCheck(5);
    }

    return result;
  }

  @Override
  public @Nullable AgentContext findAgent(@Nullable String id) {
    // A null or blank id returns null without a lookup. Any other id is normalized first, so "
    // CLAUDE " finds an agent whose id is "claude", and an unknown id returns null rather than
    // failing as getEntry would.
    if (id != null && !id.isBlank()) {
      AgentEntry entry = this.agentsByKey.get(normalizeKey(id));
      return entry != null ? entry.getContext() : null;
    } else {
      return null;
    }
  }

  @Override
  public @NotNull String getAgentName(@NotNull AgentContext agent) {
    if (agent == null) {
      throwNullCheck(6);
    }

    // The name comes from the backend's describe, while getDescription below uses the backend's
    // getLabel.
    String result = this.getEntry(agent).getBackend().describe(agent);
    if (result == null) {
      throwNullCheck(7);
    }

    return result;
  }

  @Override
  public @NotNull String getDescription(@NotNull AgentContext agent) {
    if (agent == null) {
      throwNullCheck(8);
    }

    String result = this.getEntry(agent).getBackend().getLabel(agent);
    if (result == null) {
      throwNullCheck(9);
    }

    return result;
  }

  @Override
  public void release(@NotNull AgentContext agent, @NotNull AgentState session) {
    if (agent == null) {
      throwNullCheck(10);
    }

    if (session == null) {
      throwNullCheck(11);
    }

    this.getEntry(agent).getSpi().release(agent, session);
  }

  @Override
  public @NotNull AgentState startRun(@NotNull AgentContext agent, @NotNull AgentRequest request, @NotNull Path target, @NotNull AgentOptions config) {
    if (agent == null) {
      throwNullCheck(12);
    }

    if (request == null) {
      throwNullCheck(13);
    }

    if (target == null) {
      throwNullCheck(14);
    }

    if (config == null) {
      throwNullCheck(15);
    }

    // Starting a run maps onto the SPI's createSession, and the state it returns is what launch,
    // launchWithCallback and release take later.
    AgentState result = this.getEntry(agent).getSpi().createSession(agent, request, target, config);
    if (result == null) {
      throwNullCheck(16);
    }

    return result;
  }

  @Override
  public @NotNull AgentRequest prepareRequest(@NotNull AgentContext agent, @NotNull AgentRequest request) {
    if (agent == null) {
      throwNullCheck(17);
    }

    if (request == null) {
      throwNullCheck(18);
    }

    AgentRequest result = this.getEntry(agent).getSpi().resolveSettings(agent, request);
    if (result == null) {
      throwNullCheck(19);
    }

    return result;
  }

  @Override
  public @NotNull Path resolvePath(@NotNull AgentContext agent, @NotNull Path path) {
    if (agent == null) {
      throwNullCheck(20);
    }

    if (path == null) {
      throwNullCheck(21);
    }

    // The SPI's resolveCodexMdPath is called for every agent kind, not only Codex.
    Path result = this.getEntry(agent).getSpi().resolveCodexMdPath(agent, path);
    if (result == null) {
      throwNullCheck(22);
    }

    return result;
  }

  @Override
  public @NotNull AgentOptions getConfig(@NotNull AgentContext agent) {
    if (agent == null) {
      throwNullCheck(23);
    }

    AgentOptions result = this.getEntry(agent).getSpi().getDefaultOptions(agent);
    if (result == null) {
      throwNullCheck(24);
    }

    return result;
  }

  @Override
  public @NotNull List<ReasoningProfile> getProfiles(@NotNull AgentContext agent) {
    if (agent == null) {
      throwNullCheck(25);
    }

    List result = this.getEntry(agent).getSpi().getProfiles(agent);
    if (result == null) {
      throwNullCheck(26);
    }

    return result;
  }

  @Override
  public @NotNull AgentProcess launch(@NotNull AgentContext agent, @NotNull AgentState session, @NotNull Executor executor, @NotNull ProgressListener listener) {
    if (agent == null) {
      throwNullCheck(27);
    }

    if (session == null) {
      throwNullCheck(28);
    }

    if (executor == null) {
      throwNullCheck(29);
    }

    if (listener == null) {
      throwNullCheck(30);
    }

    // Runs asynchronously on the caller's executor and reports to the listener, whereas
    // launchWithCallback hands the backend only a Runnable.
    AgentProcess result = this.getEntry(agent).getBackend().startAsync(agent, session, executor, listener);
    if (result == null) {
      throwNullCheck(31);
    }

    return result;
  }

  @Override
  public @NotNull AgentTask launchWithCallback(@NotNull AgentContext agent, @NotNull AgentState session, @NotNull Runnable callback) {
    if (agent == null) {
      throwNullCheck(32);
    }

    if (session == null) {
      throwNullCheck(33);
    }

    if (callback == null) {
      throwNullCheck(34);
    }

    AgentTask result = this.getEntry(agent).getBackend().startWithCallback(agent, session, callback);
    if (result == null) {
      throwNullCheck(35);
    }

    return result;
  }

  @Override
  public @NotNull List<String> getReasoningEffortLevels(@NotNull AgentContext agent) {
    if (agent == null) {
      throwNullCheck(36);
    }

    List result = this.getEntry(agent).getSpi().getReasoningEffortLevels(agent);
    if (result == null) {
      throwNullCheck(37);
    }

    return result;
  }

  @Override
  public @NotNull List<String> getModelNames(@NotNull AgentContext agent) {
    if (agent == null) {
      throwNullCheck(38);
    }

    List result = this.getEntry(agent).getSpi().getModelNames(agent);
    if (result == null) {
      throwNullCheck(39);
    }

    return result;
  }

  @Override
  public @NotNull List<String> getServiceTiers(@NotNull AgentContext agent) {
    if (agent == null) {
      throwNullCheck(40);
    }

    List result = this.getEntry(agent).getSpi().getServiceTiers(agent);
    if (result == null) {
      throwNullCheck(41);
    }

    return result;
  }

  @Override
  public @NotNull List<Integer> getContextWindowSizes(@NotNull AgentContext agent) {
    if (agent == null) {
      throwNullCheck(42);
    }

    List result = this.getEntry(agent).getSpi().getContextWindowSizes(agent);
    if (result == null) {
      throwNullCheck(43);
    }

    return result;
  }

  @Override
  public @NotNull String normalizeEffort(@NotNull AgentContext agent, @Nullable String effort) {
    if (agent == null) {
      throwNullCheck(44);
    }

    String result = this.getEntry(agent).getSpi().normalizeEffort(agent, effort);
    if (result == null) {
      throwNullCheck(45);
    }

    return result;
  }

  @Override
  public @Nullable String normalizeServiceTier(@NotNull AgentContext agent, @Nullable String serviceTier) {
    if (agent == null) {
      throwNullCheck(46);
    }

    // The SPI may return null here, so unlike the other getters this result is not checked.
    return this.getEntry(agent).getSpi().normalizeServiceTier(agent, serviceTier);
  }

  @Override
  public void addSupportedKeys(@NotNull AgentContext agent, @NotNull Set<String> keys) {
    if (agent == null) {
      throwNullCheck(47);
    }

    if (keys == null) {
      throwNullCheck(48);
    }

    // The SPI adds its keys directly into the caller's set.
    this.getEntry(agent).getSpi().addSupportedKeys(agent, keys);
  }

  @Override
  public boolean isSupported(@NotNull AgentContext agent) {
    if (agent == null) {
      throwNullCheck(49);
    }

    // Asks the session source, whose default implementation answers false unless the agent's
    // source overrides it.
    return this.getEntry(agent).getSessionSource().isSupported(agent);
  }

  @Override
  public @Nullable Path getWorkDir(@NotNull AgentContext agent) throws IOException {
    if (agent == null) {
      throwNullCheck(50);
    }

    return this.getEntry(agent).getSessionSource().getWorkDir(agent);
  }

  @Override
  public @NotNull Map<String, String> loadSettings(@NotNull AgentContext agent, @NotNull SettingsDefinition definition) throws IOException {
    if (agent == null) {
      throwNullCheck(51);
    }

    if (definition == null) {
      throwNullCheck(52);
    }

    Map result = this.getEntry(agent).getSessionSource().loadSettings(agent, definition);
    if (result == null) {
      throwNullCheck(53);
    }

    return result;
  }

  @Override
  public @NotNull AgentBinding getProvider(@NotNull AgentContext agent) {
    if (agent == null) {
      throwNullCheck(54);
    }

    AgentBinding result = this.getEntry(agent).getBinding();
    if (result == null) {
      throwNullCheck(55);
    }

    return result;
  }

  @Override
  public @NotNull AgentSession createSession(@NotNull AgentContext agent, @NotNull LaunchRequest launchRequest, @NotNull SessionLog log) throws IOException, ParseException {
    if (agent == null) {
      throwNullCheck(56);
    }

    if (launchRequest == null) {
      throwNullCheck(57);
    }

    if (log == null) {
      throwNullCheck(58);
    }

    // Unless the source overrides it, this reaches the default in AgentSessionSource, which builds
    // a DefaultAgentSession.
    AgentSession result = this.getEntry(agent).getSessionSource().createSession(agent, launchRequest, log);
    if (result == null) {
      throwNullCheck(59);
    }

    return result;
  }

  /**
   * Every per-agent method goes through here. The entry must exist, and it must hold this very
   * instance (== rather than equals), so a different AgentContext object that carries a registered
   * id does not pass.
   */
  private @NotNull AgentEntry getEntry(@NotNull AgentContext agent) {
    if (agent == null) {
      throwNullCheck(60);
    }

    AgentEntry entry = this.agentsByKey.get(normalizeKey(agent.agentId()));
    Checks.check(entry != null);
    Checks.check(entry.getContext() == agent);

    if (entry == null) {
      throwNullCheck(61);
    }

    return entry;
  }

  private static @NotNull String normalizeKey(@NotNull String key) {
    if (key == null) {
      throwNullCheck(62);
    }

    // Locale.ROOT keeps lower-casing independent of the default locale, so an id such as " Claude
    // " always gives "claude".
    String result = key.trim().toLowerCase(Locale.ROOT);
    if (result == null) {
      throwNullCheck(63);
    }

    return result;
  }

  // Throws the failure for a violated @NotNull contract; the index tells which check failed.
  private static void throwNullCheck(int index) {
    // The argument number in the message is the zero-based parameter position. For example, index
    // 14 is startRun's target and yields the IllegalArgumentException "Argument 2 for @NotNull
    // parameter must not be null", and index 15, its config, yields "Argument 3".
    String message;
    switch (index) {
      case 3:
      case 5:
      case 7:
      case 9:
      case 16:
      case 19:
      case 22:
      case 24:
      case 26:
      case 31:
      case 35:
      case 37:
      case 39:
      case 41:
      case 43:
      case 45:
      case 53:
      case 55:
      case 59:
      case 61:
      case 63:
        message = "@NotNull method must not return null";
        break;
      default:
        message = "Argument %s for @NotNull parameter must not be null";
        break;
    }
    // Return-value cases take no format argument because their message has no %s.
    int argCount;
    switch (index) {
      case 3:
      case 5:
      case 7:
      case 9:
      case 16:
      case 19:
      case 22:
      case 24:
      case 26:
      case 31:
      case 35:
      case 37:
      case 39:
      case 41:
      case 43:
      case 45:
      case 53:
      case 55:
      case 59:
      case 61:
      case 63:
        argCount = 0;
        break;
      default:
        argCount = 1;
        break;
    }
    Object[] args = new Object[argCount];
    switch (index) {
      case 3:
      case 5:
      case 7:
      case 9:
      case 16:
      case 19:
      case 22:
      case 24:
      case 26:
      case 31:
      case 35:
      case 37:
      case 39:
      case 41:
      case 43:
      case 45:
      case 53:
      case 55:
      case 59:
      case 61:
      case 63:
        break;
      case 11:
      case 13:
      case 18:
      case 21:
      case 28:
      case 33:
      case 48:
      case 52:
      case 57:
        args[0] = "1";
        break;
      case 14:
      case 29:
      case 34:
      case 58:
        args[0] = "2";
        break;
      case 15:
      case 30:
        args[0] = "3";
        break;
      default:
        args[0] = "0";
        break;
    }
    String formatted = String.format(message, args);
    RuntimeException exception;
    // A null argument is the caller's error and gives IllegalArgumentException, while a null
    // result from a delegate is an inconsistent state and gives IllegalStateException.
    switch (index) {
      case 3:
      case 5:
      case 7:
      case 9:
      case 16:
      case 19:
      case 22:
      case 24:
      case 26:
      case 31:
      case 35:
      case 37:
      case 39:
      case 41:
      case 43:
      case 45:
      case 53:
      case 55:
      case 59:
      case 61:
      case 63:
        exception = new IllegalStateException(formatted);
        break;
      default:
        exception = new IllegalArgumentException(formatted);
        break;
    }
    throw exception;
  }
}

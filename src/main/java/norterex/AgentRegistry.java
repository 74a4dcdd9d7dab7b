/*
 * Declares what the program asks of the agent kinds it offers. It covers listing them and finding
 * them by id, naming them, reading their options, profiles and settings, and preparing, starting,
 * launching and releasing their runs. Only two methods are implemented here. getLabel uses the
 * agent's description as its label in the launch parameters, and getDisplayName falls back to the
 * raw id for an agent the registry cannot find.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The agent kinds the program offers, and everything asked of one of them.
 */
interface AgentRegistry extends AgentLabelSource {
  @NotNull List<AgentContext> getAgents();

  /**
   * Accepts a null id; a null result means no agent matches.
   */
  @Nullable AgentContext findAgent(@Nullable String id);

  @NotNull String getAgentName(@NotNull AgentContext agent);

  @NotNull String getDescription(@NotNull AgentContext agent);

  void release(@NotNull AgentContext agent, @NotNull AgentState session);

  /**
   * Returns the AgentState that launch, launchWithCallback and release take.
   */
  @NotNull AgentState startRun(@NotNull AgentContext agent, @NotNull AgentRequest request, @NotNull Path target, @NotNull AgentOptions config);

  @NotNull AgentRequest prepareRequest(@NotNull AgentContext agent, @NotNull AgentRequest request);

  @NotNull Path resolvePath(@NotNull AgentContext agent, @NotNull Path path);

  @NotNull AgentOptions getConfig(@NotNull AgentContext agent);

  @NotNull List<ReasoningProfile> getProfiles(@NotNull AgentContext agent);

  @NotNull AgentProcess launch(@NotNull AgentContext agent, @NotNull AgentState session, @NotNull Executor executor, @NotNull ProgressListener listener);

  @NotNull AgentTask launchWithCallback(@NotNull AgentContext agent, @NotNull AgentState session, @NotNull Runnable callback);

  @NotNull List<String> getReasoningEffortLevels(@NotNull AgentContext agent);

  @NotNull List<String> getModelNames(@NotNull AgentContext agent);

  @NotNull List<String> getServiceTiers(@NotNull AgentContext agent);

  @NotNull List<Integer> getContextWindowSizes(@NotNull AgentContext agent);

  /**
   * Effort always comes back non-null, even from a null input, while the service tier may stay
   * null.
   */
  @NotNull String normalizeEffort(@NotNull AgentContext agent, @Nullable String effort);

  @Nullable String normalizeServiceTier(@NotNull AgentContext agent, @Nullable String serviceTier);

  void addSupportedKeys(@NotNull AgentContext agent, @NotNull Set<String> keys);

  boolean isSupported(@NotNull AgentContext agent);

  /**
   * May return null, and may throw IOException.
   */
  @Nullable Path getWorkDir(@NotNull AgentContext agent) throws IOException;

  @NotNull Map<String, String> loadSettings(@NotNull AgentContext agent, @NotNull SettingsDefinition definition) throws IOException;

  @NotNull AgentBinding getProvider(@NotNull AgentContext agent);

  @NotNull AgentSession createSession(@NotNull AgentContext agent, @NotNull LaunchRequest launchRequest, @NotNull SessionLog log) throws IOException, ParseException;

  /** The label of the agent's setting in the launch parameters. */
  @Override
  default @NotNull String getLabel(@NotNull AgentContext context) {
    // The description serves as the label, so overriding getDescription changes both.
    return getDescription(context);
  }

  /** The agent's name, or the id of an agent the registry does not know. */
  default @NotNull String getDisplayName(@NotNull AgentId id) {
    final AgentContext agent = findAgent(id.getKey());
    // Example: an id "x" that findAgent cannot resolve is shown as "x".
    return agent != null ? getAgentName(agent) : id.getKey();
  }
}

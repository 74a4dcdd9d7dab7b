/*
 * Declares what an agent kind supplies around a run: the settings section it reads, a fresh
 * per-run state and its release, default options, and the choice lists an options UI can offer.
 * These lists are profiles, effort levels, models, service tiers and context window sizes. It also
 * normalizes effort and service tier values.
 */
package norterex;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What an agent kind knows about its settings, options and run state.
 */
interface AgentSpi {
  void release(@NotNull AgentContext context, @NotNull AgentState state);

  @NotNull AgentState createSession(@NotNull AgentContext context, @NotNull AgentRequest request, @NotNull Path workDir, @NotNull AgentOptions defaults);

  @NotNull AgentRequest resolveSettings(@NotNull AgentContext context, @NotNull AgentRequest root);

  /**
   * Returns the path of the agent's instructions file under the working directory; CliAgentType
   * resolves its own file name here.
   */
  @NotNull Path resolveCodexMdPath(@NotNull AgentContext context, @NotNull Path workingDir);

  @NotNull AgentOptions getDefaultOptions(@NotNull AgentContext context);

  @NotNull List<ReasoningProfile> getProfiles(@NotNull AgentContext context);

  @NotNull List<String> getReasoningEffortLevels(@NotNull AgentContext context);

  @NotNull List<String> getModelNames(@NotNull AgentContext context);

  @NotNull List<String> getServiceTiers(@NotNull AgentContext context);

  @NotNull List<Integer> getContextWindowSizes(@NotNull AgentContext context);

  /**
   * Effort always normalizes to a non-null string, while a service tier may normalize to null.
   */
  @NotNull String normalizeEffort(@NotNull AgentContext context, @Nullable String effort);

  @Nullable String normalizeServiceTier(@NotNull AgentContext context, @Nullable String serviceTier);

  void addSupportedKeys(@NotNull AgentContext context, @NotNull Set<String> keys);
}

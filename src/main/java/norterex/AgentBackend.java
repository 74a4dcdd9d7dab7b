/*
 * Declares the contract for an Agent backend: two ways to start a run from a context and state,
 * plus text that describes and labels that context.
 */
package norterex;

import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

public interface AgentBackend {
  @NotNull AgentProcess startAsync(@NotNull AgentContext context, @NotNull AgentState state, @NotNull Executor executor, @NotNull ProgressListener progressListener);

  @NotNull AgentTask startWithCallback(@NotNull AgentContext context, @NotNull AgentState state, @NotNull Runnable onComplete);

  @NotNull String describe(@NotNull AgentContext context);

  @NotNull String getLabel(@NotNull AgentContext context);
}

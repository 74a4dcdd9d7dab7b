package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * The model, reasoning effort, service tier and context window a run is launched with; null where the agent's default applies.
 */
record AgentOptions(@Nullable String model, @Nullable String effort, @Nullable String serviceTier, @Nullable Integer contextWindow) {
}

package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * What a run used: its tokens and, where the agent reports it, its cost in USD.
 */
record RunUsage(@Nullable TokenUsage tokens, @Nullable Double cost) {
}

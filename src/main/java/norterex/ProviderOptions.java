package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How an agent's output lines are read: which are dropped, which are noise, and how they parse.
 */
interface ProviderOptions {
  @NotNull StdoutFilter getStdoutFilter();

  @NotNull JsonData wrapList(@NotNull List<?> values);

  @NotNull JsonItem parseLine(@Nullable String line);

  @Nullable String formatLine(@NotNull OutputLine outputLine);

  @NotNull JsonData mergeValue(@NotNull JsonData newValue, @NotNull JsonMergeOptions options);

  boolean isNoise(@NotNull OutputLine outputLine);
}

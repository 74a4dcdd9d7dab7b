package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What Codex's app-server is asked for: the thread's working directory, the prompt, model and effort, and the thread to resume.
 */
record LaunchOptions(@NotNull String workingDir, @NotNull String prompt, @NotNull String model, @NotNull String effort, @Nullable String resumeThreadId) {
}

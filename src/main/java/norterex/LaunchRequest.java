package norterex;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Everything an agent's process is launched from.
 *
 * @param session  the state the agent prepared for the run
 * @param settings the agent's section of the settings
 * @param timeout  a limit for the run, for launchers that apply one (none here does); null for none
 * @param notifier told when the run has ended, by launchers that notify (none here does); null for none
 */
record LaunchRequest(@NotNull AgentState session,
                     @NotNull Path workDir,
                     @Nullable Path gitDir,
                     @NotNull Map<String, String> environment,
                     @NotNull AgentRequest settings,
                     @NotNull AgentOptions options,
                     @Nullable Duration timeout,
                     @Nullable Runnable notifier,
                     @NotNull StartMode startMode,
                     @Nullable String resumeThreadId,
                     @NotNull SessionLog sessionLog,
                     @NotNull String prompt) {
}

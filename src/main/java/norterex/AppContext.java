package norterex;

import com.syntevo.norterex.Preferences;
import org.jetbrains.annotations.NotNull;

/**
 * What the agent panels use of the application: its preferences, its AI agents, usage statistics and formats.
 */
interface AppContext extends com.syntevo.norterex.AppContext {
    @NotNull
    Preferences getPreferences();

    @NotNull
    AiServices getAi();

    @NotNull
    UsageTracker getUsageTracker();

    @NotNull
    Formats getFormats();
}

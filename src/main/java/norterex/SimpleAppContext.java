/*
 * Holds what the agent panels need from the application: the given preferences, AI services built
 * over the given agent registry, and a usage tracker and formats that each context creates for
 * itself. All four are set at construction and returned as they are.
 */
package norterex;

import com.syntevo.norterex.Preferences;
import org.jetbrains.annotations.NotNull;

/**
 * The application context of a program that shows the agent panels: its preferences and agents, on the
 * application's own context.
 */
final class SimpleAppContext extends PlainAppContext implements AppContext {
    @NotNull private final Preferences preferences;
    /**
     * Wraps the registry passed in, so it is shared with whoever else holds that registry.
     */
    @NotNull private final AiServices ai;
    @NotNull private final UsageTracker usageTracker = new UsageTracker();
    @NotNull private final Formats formats = new Formats();

    SimpleAppContext(@NotNull Preferences preferences, @NotNull AgentRegistry agentRegistry) {
        this.preferences = preferences;
        this.ai = new AiServices(agentRegistry);
    }

    @NotNull
    @Override
    public Preferences getPreferences() {
        return preferences;
    }

    @NotNull
    @Override
    public AiServices getAi() {
        return ai;
    }

    @NotNull
    @Override
    public UsageTracker getUsageTracker() {
        return usageTracker;
    }

    @NotNull
    @Override
    public Formats getFormats() {
        return formats;
    }
}

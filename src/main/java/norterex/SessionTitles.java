/*
 * Builds the one-line text for agent sessions: a fixed title for a new session, and a summary line
 * for a listed session made from its agent, title, run count, time and outcome.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The one-line titles of agent sessions.
 */
final class SessionTitles {
    private SessionTitles() {
    }

    @NotNull
    public static String forAgent(@NotNull String agentName, @Nullable SessionFilter filter) {
        return "New " + agentName + " Session";
    }

    /**
     * Description and timestamp appear only when present, and one run takes the singular: agent
     * "Build", title "Fix", empty description, no timestamp and two runs give "Build: Fix (2 runs,
     * " then the status name in lower case and ")". Locale.ROOT keeps that lower-casing the same
     * under any default locale.
     */
    @NotNull
    public static String forEntry(@NotNull String agentName, @NotNull String title, @NotNull String description,
            @Nullable String timestamp, int messageCount, @NotNull RunOutcome status) {
        StringBuilder text = new StringBuilder(agentName).append(": ").append(title);
        if (!description.isEmpty())
            text.append(" - ").append(description);
        text.append(" (").append(messageCount).append(messageCount == 1 ? " run, " : " runs, ");
        if (timestamp != null)
            text.append(timestamp).append(", ");
        return text.append(status.name().toLowerCase(java.util.Locale.ROOT)).append(')').toString();
    }
}

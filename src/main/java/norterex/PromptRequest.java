package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the next run of an agent is asked: the prompt text and the options to run it with, and the agent to ask where
 * the request chooses one.
 */
record PromptRequest(@Nullable AgentChoice agent, @NotNull String text, @NotNull AgentOptions options) {
    PromptRequest(@NotNull String text, @NotNull AgentOptions options) {
        this(null, text, options);
    }

    @NotNull
    public String getText() {
        return text;
    }

    @NotNull
    public AgentOptions getOptions() {
        return options;
    }
}

package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * What the next run of an agent is asked: the prompt text and the options to run it with.
 */
record PromptRequest(@NotNull String text, @NotNull AgentOptions options) {
    @NotNull
    public String getText() {
        return text;
    }

    @NotNull
    public AgentOptions getOptions() {
        return options;
    }
}

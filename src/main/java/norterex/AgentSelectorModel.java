package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * What the agent selector of a panel is built with.
 *
 * @param optionsLabel the label of the button that opens the options menu
 */
record AgentSelectorModel(@NotNull AgentOutputView view, @NotNull String optionsLabel,
        @NotNull AppContext context, @NotNull ProgressListener progressListener) {
}

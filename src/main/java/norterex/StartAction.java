/*
 * Starts a new conversation through the controller for the session the view shows, using the given
 * session store.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Starts a new conversation in the agent panel's session with the typed request.
 */
final class StartAction extends UiAction {
    @NotNull private final AgentOutputView view;
    @NotNull private final AgentController controller;
    @NotNull private final AgentSessionStore store;

    StartAction(@NotNull AgentOutputView view, @NotNull String name, @NotNull AgentController controller,
            @NotNull AgentSessionStore store) {
        super(name);
        this.view = view;
        this.controller = controller;
        this.store = store;
    }

    @Override
    protected void execute() {
        // The session is fetched when the action runs, not when it is built, so the action always
        // acts on whichever session the view currently shows.
        controller.start(view.getCurrentSession(), store);
    }
}

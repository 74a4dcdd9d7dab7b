/*
 * A named action that has the controller resume the session the output view shows, passing the
 * session store along.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Continues the finished conversation of the agent panel's session with the typed request.
 */
final class ResumeAction extends UiAction {
    @NotNull private final AgentOutputView view;
    @NotNull private final AgentController controller;
    @NotNull private final AgentSessionStore store;

    ResumeAction(@NotNull AgentOutputView view, @NotNull String name, @NotNull AgentController controller,
            @NotNull AgentSessionStore store) {
        super(name);
        this.view = view;
        this.controller = controller;
        this.store = store;
    }

    @Override
    protected void execute() {
        // The session is read when the action runs rather than when it is built, so it follows
        // whatever the view shows at that moment.
        controller.resume(view.getCurrentSession(), store);
    }
}

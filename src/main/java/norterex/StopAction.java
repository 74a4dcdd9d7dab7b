/*
 * Stops, through the controller, the agent of the session the view currently shows.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Stops the running agent of the panel's session.
 */
final class StopAction extends UiAction {
    @NotNull private final AgentOutputView view;
    @NotNull private final AgentController controller;

    StopAction(@NotNull AgentOutputView view, @NotNull String name, @NotNull AgentController controller) {
        super(name);
        this.view = view;
        this.controller = controller;
    }

    @Override
    protected void execute() {
        // The session is looked up at run time, so the action follows the view's current session.
        controller.stop(view.getCurrentSession());
    }
}

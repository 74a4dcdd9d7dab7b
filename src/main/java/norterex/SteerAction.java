package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Sends the typed request to the running agent of the panel's session.
 */
final class SteerAction extends UiAction {
    @NotNull private final AgentOutputView view;

    SteerAction(@NotNull AgentOutputView view, @NotNull String name) {
        super(name);
        this.view = view;
    }

    @Override
    protected void execute() {
        view.getCurrentSession().steer();
    }
}

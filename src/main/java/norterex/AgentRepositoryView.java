/*
 * Owns one repository tab of the agent view: a composite in the card panel and the agent monitor
 * panel built inside it. The monitor reaches the repository through a supplier that reads the
 * current field, so update changes what the monitor sees without rebuilding the tab. setActive is
 * passed straight to the monitor, and dispose removes the monitor and then the composite.
 */
package norterex;

import java.nio.file.Path;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The content of one repository's tab of the agent view: its agent monitor panel.
 */
final class AgentRepositoryView {
    @NotNull private final Composite control;
    @NotNull private final AgentMonitorPanel monitor;
    @NotNull private RepositoryRef repository;

    AgentRepositoryView(@NotNull AppServices services, @NotNull RepositoryManager repositoryManager,
            @NotNull AgentService agentService, @NotNull LogWindowOpener logWindow, @NotNull AgentTabView owner,
            @NotNull CardPanel parent, @NotNull RepositoryRef repository) {
        this.repository = repository;
        this.control = WidgetFactory.createComposite(parent);
        // The session store is chosen once, from the root path at construction. The repository
        // supplier reads the field on each call, so a later update changes the supplier's answer
        // but not the store.
        this.monitor = new AgentMonitorPanel(control, services.getContext(), agentService.getController(),
                agentService.getStore(getRepositoryPath()), () -> this.repository, services.getExecutor(),
                logWindow, services.getProgress());
    }

    @NotNull
    public Control getControl() {
        return control;
    }

    @NotNull
    public AgentMonitorPanel getMonitor() {
        return monitor;
    }

    @NotNull
    public Path getRepositoryPath() {
        // Normalized so that equivalent spellings of the root, such as /a/./b and /a/b, give the
        // same path.
        return repository.getRootPath().normalize();
    }

    /** Takes the repository as it was opened last; the callback has nothing to tell the view. */
    public void update(@NotNull RepositoryRef repository, @Nullable AgentViewCallback callback) {
        this.repository = repository;
    }

    public void setActive(boolean active) {
        monitor.setActive(active);
    }

    public void dispose() {
        // The monitor is disposed first, while the composite it was built in still exists.
        monitor.dispose();
        control.dispose();
    }
}

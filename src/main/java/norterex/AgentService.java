package norterex;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

/**
 * The agent panels' shared parts: the controller that runs the agents and one session store per repository.
 * Create it on the UI thread; a failure to track a run in Git notes is shown over the frame.
 */
final class AgentService {
    @NotNull private final AgentController controller;
    @NotNull private final Map<Path, AgentSessionStore> stores = new HashMap<>();

    AgentService(@NotNull AppContext context, @NotNull Executor executor, @NotNull Shell frame) {
        Display display = frame.getDisplay();
        AgentRunner runner = new AgentRunner(context.getAi().getAgentRegistry(), AgentRequest.fromSystemProperties(),
                executor, TaskProgress.NONE, display::asyncExec,
                AgentNoteWorkflow.createFailureReporter(frame, display::asyncExec));
        this.controller = new DefaultAgentController(runner, new ArrayList<>());
    }

    @NotNull
    public AgentController getController() {
        return controller;
    }

    @NotNull
    public AgentSessionStore getStore(@NotNull Path repositoryRoot) {
        return stores.computeIfAbsent(repositoryRoot.normalize(), AgentSessionStore::new);
    }
}

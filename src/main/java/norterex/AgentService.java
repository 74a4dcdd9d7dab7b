package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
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
    private static final Log LOG = LogFactory.getLog("norterex.agent.prompts");

    @NotNull private final AgentController controller;
    @NotNull private final Map<Path, AgentSessionStore> stores = new HashMap<>();

    AgentService(@NotNull AppContext context, @NotNull Executor executor, @NotNull Shell frame) {
        Display display = frame.getDisplay();
        AgentRunner runner = new AgentRunner(context.getAi().getAgentRegistry(), AgentRequest.fromSystemProperties(),
                executor, TaskProgress.NONE, display::asyncExec,
                AgentNoteWorkflow.createFailureReporter(frame, display::asyncExec));
        this.controller = new DefaultAgentController(runner, loadPrompts(context.getPreferences().getDirectory().resolve("prompts.yml")));
    }

    // The saved prompts of the prompts menu; a file that can't be read gives none.
    @NotNull
    private static List<PromptTemplate> loadPrompts(@NotNull Path file) {
        try {
            return PromptTemplate.load(file);
        }
        catch (IOException | RuntimeException ex) {
            LOG.warn("Failed to read the saved prompts from " + file + ": " + ex);
            return List.of();
        }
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

package norterex;

import java.nio.file.Path;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs agents in repositories: starts conversations, resumes agent threads by their id. Each agent is found and launched
 * through the agent registry, with its section of the settings.
 */
final class AgentRunner {
  private final @NotNull AgentRegistry agents;
  private final @NotNull AgentRequest settings;
  private final @NotNull Executor executor;
  private final @NotNull ProgressListener progress;
  /**
   * One registry per runner; the note workflow hears every run registered in it.
   */
  private final @NotNull AgentRunRegistry runRegistry = new AgentRunRegistry();

  /**
   * @param settings            the agent settings, such as {@link AgentRequest#fromSystemProperties()}
   * @param executor            runs the agents' processes
   * @param progress            hears each run start and end
   * @param uiDispatcher        runs a piece of work on the UI thread
   * @param noteFailureReporter shows a failure to track a run in Git notes
   */
  AgentRunner(final @NotNull AgentRegistry agents, final @NotNull AgentRequest settings, final @NotNull Executor executor,
              final @NotNull ProgressListener progress, final @NotNull Consumer<Runnable> uiDispatcher,
              final @NotNull NoteFailureReporter noteFailureReporter) {
    this.agents = agents;
    this.settings = settings;
    this.executor = executor;
    this.progress = progress;
    // Listening from construction on, so every run registered later is followed in Git notes.
    runRegistry.addListener(AgentNoteWorkflow.create(runRegistry, new AgentSettings("NorteRex"), ClientEnvironment::new, executor,
      null, new GitNoteStoreProvider(), uiDispatcher, noteFailureReporter));
  }

  /** The live runs, whose changes the Git notes of the runs follow. */
  @NotNull AgentRunRegistry getRunRegistry() {
    return runRegistry;
  }

  @NotNull AgentRegistry getAgents() {
    return agents;
  }

  /** Starts a conversation: a new agent thread for the prompt. Options left null take the agent's defaults. */
  @NotNull AgentConversation start(final @NotNull AgentContext agent, final @NotNull Path repository, final @NotNull String prompt,
                                   final @NotNull AgentOptions options) {
    final AgentConversation conversation = new AgentConversation(this, agent, repository);
    launch(conversation, prompt, options, StartMode.NEW, null);
    return conversation;
  }

  void launch(final @NotNull AgentConversation conversation, final @NotNull String prompt, final @NotNull AgentOptions options,
              final @NotNull StartMode mode, final @Nullable String threadId) {
    final AgentContext agent = conversation.getAgent();
    final AgentOptions defaults = agents.getConfig(agent);
    // Model and effort fall back to the agent defaults, service tier and context window do not;
    // options (null, "high", null, null) with default model "m" give model "m", normalized "high",
    // normalized null tier, null window.
    final AgentOptions effective = new AgentOptions(options.model() != null ? options.model() : defaults.model(),
      agents.normalizeEffort(agent, options.effort() != null ? options.effort() : defaults.effort()),
      agents.normalizeServiceTier(agent, options.serviceTier()), options.contextWindow());
    // The run's 1-based index: with two runs already in the conversation it is 3.
    final AgentRunHandle run = new AgentRunHandle(agents, agent, conversation.getRepository(), conversation.getRuns().size() + 1,
      effective, conversation::changed);
    // Added and registered before launch, so a run failing at once is already known when it
    // publishes.
    conversation.add(run);
    runRegistry.register(run);
    run.launch(settings, prompt, effective, mode, threadId, executor, progress, () -> {
      // CONTEXT goes out before FINISHED, and only where the agent moved HEAD.
      if (run.updateNoteRefs()) {
        runRegistry.publish(run, AgentRunChange.Type.CONTEXT);
      }
      runRegistry.publish(run, AgentRunChange.Type.FINISHED);
      conversation.changed();
    });
  }
}

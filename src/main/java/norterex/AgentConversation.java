package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A conversation with an agent in a repository: its runs in order, the latest one live.
 * Listeners are called on the runs' threads on each change of a record.
 */
final class AgentConversation {
  private final @NotNull String id = UUID.randomUUID().toString();
  private final @NotNull AgentRunner runner;
  private final @NotNull AgentContext agent;
  private final @NotNull Path repository;
  private final @NotNull List<AgentRunHandle> runs = new CopyOnWriteArrayList<>();
  private final @NotNull List<Runnable> listeners = new CopyOnWriteArrayList<>();

  AgentConversation(final @NotNull AgentRunner runner, final @NotNull AgentContext agent, final @NotNull Path repository) {
    this.runner = runner;
    this.agent = agent;
    this.repository = repository;
  }

  @NotNull AgentContext getAgent() {
    return agent;
  }

  @NotNull Path getRepository() {
    return repository;
  }

  @NotNull ConversationData getConversation() {
    return new ConversationData(id, runs.stream().map(AgentRunHandle::getRecord).toList(), false);
  }

  /** The latest run's record; null before the first run. */
  @Nullable AgentRun getRun() {
    return runs.isEmpty() ? null : runs.getLast().getRecord();
  }

  /** Continues the agent's thread of the latest run with a new run. */
  void resume(final @NotNull String prompt, final @NotNull AgentOptions options) {
    final AgentRun last = getRun();
    runner.launch(this, prompt, options, StartMode.RESUME, last != null ? last.sessionId() : null);
  }

  /** Gives the running agent further input. */
  void steer(final @NotNull String text) throws IOException {
    if (runs.isEmpty()) {
      throw new IOException("The agent is not running.");
    }
    runs.getLast().steer(text);
  }

  void stop() {
    if (!runs.isEmpty()) {
      runs.getLast().stop();
    }
  }

  /** Adds a listener for changes of the runs' records; returns what removes it. */
  @NotNull Runnable addListener(final @NotNull Runnable listener) {
    listeners.add(listener);
    return () -> listeners.remove(listener);
  }

  @NotNull List<AgentRunHandle> getRuns() {
    return List.copyOf(runs);
  }

  void add(final @NotNull AgentRunHandle run) {
    runs.add(run);
  }

  void changed() {
    for (final Runnable listener : listeners) {
      listener.run();
    }
  }
}

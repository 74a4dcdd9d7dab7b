package norterex;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The program's live runs, by id. Each change of a run reaches the listeners in the order the changes happen;
 * services that go with the registry are created once each.
 */
final class AgentRunRegistry {
  private final @NotNull Map<Class<?>, Object> services = new HashMap<>();
  private final @NotNull Map<String, AgentRunHandle> runs = new ConcurrentHashMap<>();
  private final @NotNull CopyOnWriteArrayList<AgentRunChangeListener> listeners = new CopyOnWriteArrayList<>();

  synchronized <T> @NotNull T getOrCreate(final @NotNull Class<T> type, final @NotNull Supplier<T> factory) {
    return type.cast(services.computeIfAbsent(type, ignored -> factory.get()));
  }

  @Nullable AgentRunHandle findRun(final @NotNull String id) {
    return runs.get(id);
  }

  void addListener(final @NotNull AgentRunChangeListener listener) {
    listeners.addIfAbsent(listener);
  }

  synchronized void register(final @NotNull AgentRunHandle run) {
    runs.put(run.getId(), run);
    publish(run, AgentRunChange.Type.REGISTERED);
  }

  synchronized void publish(final @NotNull AgentRunHandle run, final @NotNull AgentRunChange.Type type) {
    final AgentRunChange change = new AgentRunChange(run.getRun(), type);
    for (final AgentRunChangeListener listener : listeners) {
      listener.handleChange(change);
    }
  }
}

package norterex;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * A session of the agent panel: it holds the latest snapshot and hands every new one to its subscribers.
 * Snapshots are published on the UI thread.
 */
final class AgentPanelSession {
    @NotNull private final List<Consumer<SessionSnapshot>> subscribers = new CopyOnWriteArrayList<>();
    @NotNull private final Consumer<AgentPanelSession> steerHandler;
    @NotNull private SessionSnapshot snapshot;

    AgentPanelSession(@NotNull SessionSnapshot snapshot, @NotNull Consumer<AgentPanelSession> steerHandler) {
        this.snapshot = snapshot;
        this.steerHandler = steerHandler;
    }

    @NotNull
    public AgentPanelState getState() {
        return snapshot.getState();
    }

    /** Delivers the current snapshot at once, then every later one; the returned task unsubscribes. */
    @NotNull
    public Runnable subscribe(@NotNull Consumer<SessionSnapshot> subscriber) {
        subscribers.add(subscriber);
        subscriber.accept(snapshot);
        return () -> subscribers.remove(subscriber);
    }

    /** Sends the typed request to the running agent. */
    public void steer() {
        steerHandler.accept(this);
    }

    void publish(@NotNull SessionSnapshot next) {
        snapshot = next;
        for (Consumer<SessionSnapshot> subscriber : subscribers)
            subscriber.accept(next);
    }
}

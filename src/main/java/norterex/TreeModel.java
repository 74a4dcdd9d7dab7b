/*
 * Keeps an insertion-ordered set of root paths, guarded by locking on that set. Every listener
 * runs after each add or remove, even when the set did not change.
 */
package norterex;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * The repository directories a tree shows as roots.
 */
final class TreeModel {
    private final Set<Path> paths = new LinkedHashSet<>();
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    public void add(@NotNull Path path) {
        synchronized (paths) {
            paths.add(path);
        }
        // Runs after the lock is released, so listeners never run while holding it.
        listeners.forEach(Runnable::run);
    }

    public void remove(@NotNull Path path) {
        synchronized (paths) {
            paths.remove(path);
        }
        listeners.forEach(Runnable::run);
    }

    @NotNull
    public List<Path> getPaths() {
        synchronized (paths) {
            // Returns a copy, so callers can iterate while other threads change the set.
            return new ArrayList<>(paths);
        }
    }

    /**
     * {@code listener} runs after each change, on the changing thread.
     */
    public void addListener(@NotNull Runnable listener) {
        listeners.add(listener);
    }
}

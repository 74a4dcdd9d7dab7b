/*
 * Keeps one GitNoteStore per repository directory, creating it on first request. It also runs
 * updates while holding that store's lock.
 */
package norterex;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * The note store of each repository, by its directory.
 */
final class GitNoteStoreProvider {
  private final @NotNull Map<Path, GitNoteStore> stores = new ConcurrentHashMap<>();

  @NotNull GitNoteStore getStore(final @NotNull Path root) {
    // Normalizing the absolute path makes different spellings of one directory share a store.
    return stores.computeIfAbsent(root.toAbsolutePath().normalize(), ignored -> new GitNoteStore());
  }

  void updateStore(final @NotNull Path root, final @NotNull Consumer<GitNoteStore> update) {
    final GitNoteStore store = getStore(root);
    // This is the same monitor the store's synchronized methods use, so a whole update runs
    // without other calls interleaving.
    synchronized (store) {
      update.accept(store);
    }
  }
}

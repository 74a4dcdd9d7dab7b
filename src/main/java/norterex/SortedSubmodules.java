/*
 * Holds one repository's submodule entries in the order given, with duplicates dropped, and the
 * repository's branch value. Each instance takes a number from a shared counter when constructed.
 */
package norterex;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The submodules of one repository in git's (path) order, and the repository's own ref value.
 */
final class SortedSubmodules {
    private static final AtomicLong READS = new AtomicLong();

    private final Set<SubmoduleEntry> entries;
    @Nullable
    private final RefValue ownValue;
    /**
     * The counter is shared by all instances, so one constructed later always has a higher
     * version.
     */
    private final long version = READS.incrementAndGet();

    SortedSubmodules(@NotNull List<SubmoduleEntry> entries, @Nullable RefValue ownValue) {
        this.entries = new LinkedHashSet<>(entries);
        this.ownValue = ownValue;
    }

    @NotNull
    public Set<SubmoduleEntry> getEntries() {
        return entries;
    }

    @Nullable
    public RefValue getOwnValue() {
        return ownValue;
    }

    @Nullable
    public SubmoduleEntry findEntry(@NotNull RelativePath name) {
        // Linear scan comparing entry names with the path's string.
        for (SubmoduleEntry entry : entries) {
            if (entry.getName().equals(name.asString())) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Later reads have higher versions.
     */
    public long getVersion() {
        return version;
    }
}

/*
 * Builds, at construction, the nested-repository tree under the outermost location above the
 * focus, by running recursive submodule status once. Each status line becomes a child location
 * under its deepest already seen ancestor, and the entries are grouped by that parent. Each parent
 * with submodules becomes a SuperProject holding its entries and its current branch, read once
 * here. Only getRootValue reads the branch again on each call.
 */
package norterex;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A repository of the tree with its nested repositories, as git reports them when it is created.
 */
final class RepositoryRoot {
    private final NodeLocation focus;
    private final RefSource refSource;
    private final NodeLocation top;
    private final Map<NodeLocation, SuperProject> superProjects = new LinkedHashMap<>();

    RepositoryRoot(@NotNull NodeLocation focus, @NotNull RefSource refSource) {
        this.focus = focus;
        this.refSource = refSource;
        NodeLocation top = focus;
        // Climbs parents to the outermost location; the git command and every reported path start
        // from it.
        while (top.getParent() != null) {
            top = top.getParent();
        }
        this.top = top;

        // lines are "<flag><sha1> <path>[ (<describe>)]", a nested submodule after its parent, all paths relative to the top
        Map<String, NodeLocation> locations = new HashMap<>();
        Map<NodeLocation, List<SubmoduleEntry>> entries = new LinkedHashMap<>();
        for (String line : GitLines.read(top.getFileSystemPath(), "submodule", "status", "--recursive")) {
            // Drops the flag and hash. Searching from index 1 skips a leading space flag.
            String path = line.substring(line.indexOf(' ', 1) + 1);
            if (path.endsWith(")") && path.contains(" (")) {
                path = path.substring(0, path.lastIndexOf(" ("));
            }
            NodeLocation parent = top;
            // Tries the longest prefix first, so "lib/core/ext/x" goes under "lib/core/ext" if it
            // is known, otherwise "lib/core", otherwise the top.
            for (int slash = path.lastIndexOf('/'); slash > 0; slash = path.lastIndexOf('/', slash - 1)) {
                NodeLocation known = locations.get(path.substring(0, slash));
                if (known != null) {
                    parent = known;
                    break;
                }
            }
            String name = new RelativePath(path).relativize(parent.getRelativePath()).asString();
            locations.put(path, NodeLocation.child(parent, name));
            SubmoduleState state = SubmoduleState.of(line.charAt(0));
            // Only an uninitialized submodule gets false as the status's second value.
            entries.computeIfAbsent(parent, key -> new ArrayList<>()).add(new SubmoduleEntry(name, new NodeStatus(state, state != SubmoduleState.UNINITIALIZED)));
        }
        entries.forEach((location, list) -> superProjects.put(location, new SuperProject(location, new SortedSubmodules(list, refSource.getRef(location)))));
    }

    @NotNull
    public Path getDirectory() {
        return top.getFileSystemPath();
    }

    @NotNull
    public NodeLocation getFocusLocation() {
        return focus;
    }

    /**
     * The repositories of this root that have submodules.
     */
    @NotNull
    public Set<SuperProject> getSuperProjects() {
        // A new set each call, so changing it does not change this root.
        return new LinkedHashSet<>(superProjects.values());
    }

    @Nullable
    public SuperProject findSuperProject(@NotNull NodeLocation location) {
        return superProjects.get(location);
    }

    @Nullable
    public RefValue getRootValue() {
        return refSource.getRef(top);
    }
}

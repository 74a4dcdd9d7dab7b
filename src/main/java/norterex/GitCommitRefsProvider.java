package norterex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads a repository's refs with `git show-ref --head -d` (a "^{}" line gives the commit of an annotated tag).
 */
final class GitCommitRefsProvider implements CommitRefsProvider {
    @Override
    @Nullable
    public CommitRefs getCommitRefs(@NotNull Repository repository) {
        List<String> lines = GitLines.read(repository.directory(), "show-ref", "--head", "-d");
        if (lines.isEmpty()) {
            return null;
        }
        Map<String, String> commitIds = new HashMap<>();
        for (String line : lines) {
            String name = line.substring(line.indexOf(' ') + 1).replaceFirst("^refs/(heads|tags|remotes)/", "").replace("^{}", "");
            commitIds.put(name, line.substring(0, line.indexOf(' ')));
        }
        return new CommitRefs(commitIds);
    }
}

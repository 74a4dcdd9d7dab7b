package norterex;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The refs of a repository (HEAD, branch, tag and remote branch names) and the commits they point to.
 */
record CommitRefs(@NotNull Map<String, String> commitIds) {
}

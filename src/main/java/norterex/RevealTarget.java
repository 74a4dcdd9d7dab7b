package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A commit to reveal, by its id.
 */
record RevealTarget(@NotNull String commitId) {
}

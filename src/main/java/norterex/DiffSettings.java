package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * @param weights the least token count and weight of a moved sub-block
 */
record DiffSettings(@NotNull SimilarityScorer scorer, @NotNull BlockSize weights) {
}

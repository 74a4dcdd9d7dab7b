package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * What a JSON value is merged into.
 */
record JsonMergeOptions(@NotNull JsonData base) {
}

package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Takes the branch a ref node points to.
 */
interface LocationHandler {
    void handle(@NotNull String target);
}

package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Shows something the user picked, such as a commit, where it lives in the program.
 */
interface Revealer {
    void reveal(@NotNull RevealTarget target);
}

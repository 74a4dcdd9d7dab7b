/*
 * Supplies the token input for a diff and a text description for each side.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface TokenSource {
    @NotNull
    DiffInput tokens();

    @NotNull
    String describe(@NotNull TextSide textSide);
}

package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Fills a menu each time it opens.
 */
interface MenuFiller {
    void fill(@NotNull MenuBuilder menu);
}

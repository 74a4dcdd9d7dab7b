package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The side a document line came from.
 */
record LineOrigin(@NotNull LinkedSide side) {
}

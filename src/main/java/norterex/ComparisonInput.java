/*
 * Source of everything a CompareBlockBuilder reads: two side snapshots, prepared blocks, an ignore
 * mode and a cancellation state.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface ComparisonInput {
    SideSnapshot getLeft();
    SideSnapshot getRight();
    boolean isCancelled();
    List getBlocks();
    @NotNull IgnoreMode getIgnoreMode();
}

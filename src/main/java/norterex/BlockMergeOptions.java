/*
 * Immutable pair of flags that steers how compared blocks are merged: CompareBlockBuilder splits
 * pure leading and trailing added or removed lines off a change when the first is set, and passes
 * the second to BlockDiffer.
 */
package norterex;

public class BlockMergeOptions {
   private final boolean splitLeadingAndTrailingAdditionsAndRemovals;
   private final boolean coalesceNearbyChangeBlocks;

   public BlockMergeOptions(boolean splitLeadingAndTrailingAdditionsAndRemovals, boolean coalesceNearbyChangeBlocks) {
      this.splitLeadingAndTrailingAdditionsAndRemovals = splitLeadingAndTrailingAdditionsAndRemovals;
      this.coalesceNearbyChangeBlocks = coalesceNearbyChangeBlocks;
   }

   @Override
   public String toString() {
      return "splitLeadingAndTrailingAdditionsAndRemovals=" + this.splitLeadingAndTrailingAdditionsAndRemovals + ";coalesceNearbyChangeBlocks=" + this.coalesceNearbyChangeBlocks;
   }

   public boolean getSplitLeadingAndTrailingAdditionsAndRemovals() {
      return this.splitLeadingAndTrailingAdditionsAndRemovals;
   }

   public boolean getCoalesceNearbyChangeBlocks() {
      return this.coalesceNearbyChangeBlocks;
   }
}

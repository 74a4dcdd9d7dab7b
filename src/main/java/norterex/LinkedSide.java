/*
 * Line marker with a mutual peer: one call to pairWith links both markers to each other, as
 * ComparisonSession does for its left and right sides.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class LinkedSide extends LineMarker {
   private LinkedSide peer;

   public LinkedSide(@NotNull ChangeCollector collector, @NotNull MarkerKind kind) {
      super(collector, kind);
   }

   public LinkedSide getPeer() {
      return this.peer;
   }

   public void pairWith(LinkedSide other) {
      this.peer = other;
      other.peer = this;
   }
}

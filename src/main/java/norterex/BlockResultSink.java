/*
 * Receives a finished comparison: blocks, an optional extra map, inner-line changes and the
 * builder that produced them.
 */
package norterex;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public interface BlockResultSink {
   void accept(List blocks, @Nullable Map extra, InnerLineChanges changes, CompareBlockBuilder builder);
}

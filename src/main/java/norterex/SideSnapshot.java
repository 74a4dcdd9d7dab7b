/*
 * One side's text together with its length, which isUpToDate uses to detect edits.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface SideSnapshot {
    @NotNull TextLines getText();
    long getLength();
}

package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Work that runs off the SWT thread.
 */
interface BackgroundJob {
	String getName();

	void build(@NotNull ProgressMonitor progress);
}

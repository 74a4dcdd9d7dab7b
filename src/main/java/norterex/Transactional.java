package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

interface Transactional {

	/**
	 * Work done under a lock (not the UI action).
	 */
	interface Action {
		@Nullable
		Object run();
	}

	@Nullable
	Object readLocked(@NotNull Action action);

	@Nullable
	Object writeLocked(@NotNull Action action);
}

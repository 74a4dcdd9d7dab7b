/*
 * Runs caller-supplied actions under the read or write lock of the shared context and returns
 * their result; the finally blocks release the lock even when the action throws, and the action's
 * exception then propagates.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class LockedAccess implements Transactional {
	protected final Context context;

	protected LockedAccess(@NotNull Context context) {
		this.context = context;
	}

	@Override
	@Nullable
	public Object readLocked(@NotNull Action action) {
		this.context.readLock();

		Object result;
		try {
			result = action.run();
		} finally {
			this.context.readUnlock();
		}

		return result;
	}

	@Override
	@Nullable
	public Object writeLocked(@NotNull Action action) {
		this.context.writeLock();

		Object result;
		try {
			result = action.run();
		} finally {
			this.context.writeUnlock();
		}

		return result;
	}


}

package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The root object of a settings file. It remembers whether it changed since it was loaded or saved.
 */
public final class Settings extends ConfigObject {
	private final DirtyFlag dirtyFlag;

	public Settings() {
		this(new DirtyFlag());
	}

	private Settings(@NotNull DirtyFlag dirtyFlag) {
		super(new Context(), dirtyFlag);
		this.dirtyFlag = dirtyFlag;
	}

	public void setNotifier(@NotNull ChangeNotifier notifier) {
		dirtyFlag.target = notifier;
	}

	boolean isDirty() {
		return dirtyFlag.dirty;
	}

	void setDirty(boolean dirty) {
		dirtyFlag.dirty = dirty;
	}

	// All objects of the tree share this notifier, so setNotifier reaches them too.
	private static final class DirtyFlag implements ChangeNotifier {
		private volatile boolean dirty;
		@Nullable
		private volatile ChangeNotifier target;

		@Override
		public void setChanged() {
			dirty = true;
			ChangeNotifier notifier = target;
			if (notifier != null) {
				notifier.setChanged();
			}
		}
	}
}

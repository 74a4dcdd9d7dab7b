package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Passes each call on to the listener it wraps.
 */
class ForwardingProgressListener implements ProgressListener {

	private final ProgressListener wrapped;

	ForwardingProgressListener(@NotNull ProgressListener wrapped) {
		this.wrapped = wrapped;
	}

	@Override
	public void started(int count) {
		wrapped.started(count);
	}

	@Override
	public void finished(int count) {
		wrapped.finished(count);
	}
}

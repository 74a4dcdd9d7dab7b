package norterex;

/**
 * A flag a callee sets to report a failure to its caller.
 */
final class ErrorFlag {
	private boolean set;

	ErrorFlag() {
		this(false);
	}

	ErrorFlag(boolean set) {
		this.set = set;
	}

	public boolean isSet() {
		return set;
	}

	public boolean get() {
		return set;
	}

	public void set(boolean set) {
		this.set = set;
	}
}

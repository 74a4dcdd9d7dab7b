package norterex;

/**
 * An internal error: a state the code does not expect.
 */
class DiffException extends RuntimeException {
	DiffException() {
	}

	DiffException(Throwable cause) {
		super(cause);
	}
}

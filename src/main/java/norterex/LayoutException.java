package norterex;

/**
 * Thrown when a text or a graph cannot be laid out.
 */
class LayoutException extends RuntimeException {

	LayoutException(String message) {
		super(message);
	}
}

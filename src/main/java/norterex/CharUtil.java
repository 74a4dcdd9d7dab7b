/*
 * Character helper that widens Java's whitespace test with Unicode space characters.
 */
package norterex;

final class CharUtil {

	private CharUtil() {
	}

	/** Whitespace, including no-break spaces. */
	static boolean isWhitespace(char c) {
		return Character.isWhitespace(c) || Character.isSpaceChar(c);
	}
}

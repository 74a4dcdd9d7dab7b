/*
 * Compares two ints by value through Integer.compare.
 */
package norterex;

final class Ints {

	private Ints() {
	}

	public static int compare(int a, int b) {
		return Integer.compare(a, b);
	}
}

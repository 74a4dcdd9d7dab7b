/*
 * Character-level string measures that compare or scan whole strings.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class StringUtils {

	private StringUtils() {
	}

	/**
	 * Counts matching characters from the start, never past the shorter string: "abcd" and "abxy"
	 * give 2, and "abc" and "abc" give 3.
	 */
	public static int commonPrefixLength(@NotNull String first, @NotNull String second) {
		final int max = Math.min(first.length(), second.length());
		int length = 0;
		while (length < max && first.charAt(length) == second.charAt(length)) {
			length++;
		}
		return length;
	}

	/**
	 * Counts matching characters from the end: "running" and "jumping" give 3. Prefix and suffix
	 * may overlap: "aa" and "aaa" give 2 for both.
	 */
	public static int commonSuffixLength(@NotNull String first, @NotNull String second) {
		final int max = Math.min(first.length(), second.length());
		int length = 0;
		while (length < max && first.charAt(first.length() - 1 - length) == second.charAt(second.length() - 1 - length)) {
			length++;
		}
		return length;
	}

	public static int countChar(@NotNull String text, char c) {
		int count = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == c) {
				count++;
			}
		}
		return count;
	}
}

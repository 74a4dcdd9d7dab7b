package norterex;

/**
 * Token positions {@code start} to {@code end} (exclusive).
 */
record Span(int start, int end) {
}

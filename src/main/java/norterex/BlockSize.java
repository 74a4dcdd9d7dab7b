package norterex;

/**
 * A token count and a token weight.
 */
record BlockSize(int first, int second) {

	/** True if both values reach those of {@code limit}. */
	boolean fitsWithin(BlockSize limit) {
		// Inclusive on both values: a size equal to the limit counts as fitting.
		return first >= limit.first && second >= limit.second;
	}
}

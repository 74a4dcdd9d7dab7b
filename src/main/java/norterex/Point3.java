package norterex;

/**
 * A token count and a token weight.
 */
record Point3(int first, int second) {

	/** True if both values reach those of {@code limit}. */
	boolean fitsWithin(Point3 limit) {
		return first >= limit.first && second >= limit.second;
	}
}

package norterex;

/**
 * Picks the left or the right side.
 */
enum TextSide {
	LEFT,
	RIGHT
}

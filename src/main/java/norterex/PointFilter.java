/*
 * Tests whether a point given by x and y passes.
 */
package norterex;

@FunctionalInterface
interface PointFilter {
	boolean test(int x, int y);
}

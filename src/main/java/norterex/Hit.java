/*
 * An immutable pair of integer coordinates, x and y.
 */
package norterex;

record Hit(int x, int y) {
}

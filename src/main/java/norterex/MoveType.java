/*
 * Declares two constants, REMOVED and ADDED, that distinguish the two directions of a move.
 */
package norterex;

enum MoveType {
	REMOVED,
	ADDED
}

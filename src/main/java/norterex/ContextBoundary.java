/*
 * Declares three constants, NONE, EARLIER and LATER, with no fields or methods.
 */
package norterex;

enum ContextBoundary {
	NONE, EARLIER, LATER
}

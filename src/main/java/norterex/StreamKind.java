/*
 * Tells the standard output stream apart from the standard error stream.
 */
package norterex;

enum StreamKind {
	STDOUT, STDERR
}

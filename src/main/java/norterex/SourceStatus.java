/*
 * Three states: still in progress, completed, or failed.
 */
package norterex;

enum SourceStatus {
	IN_PROGRESS, COMPLETED, FAILED
}

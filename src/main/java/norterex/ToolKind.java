/*
 * Names three kinds of tool entry, with no data or behavior.
 */
package norterex;

enum ToolKind {
	COMMAND, TOOL, SUB_AGENT
}

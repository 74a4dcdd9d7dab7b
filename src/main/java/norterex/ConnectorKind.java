package norterex;

/**
 * Which end of a connector an explicit point is.
 */
enum ConnectorKind {
	SOURCE, TARGET
}

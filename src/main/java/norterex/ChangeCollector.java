/*
 * Line marker collector that ComparisonSession uses as its store of changes for each side.
 */
package norterex;

public final class ChangeCollector extends LineMarkerCollector {
}

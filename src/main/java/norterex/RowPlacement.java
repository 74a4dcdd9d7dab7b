/*
 * Holds parents reusing existing lanes and each one's chosen lane connector.
 */
package norterex;

import java.util.List;
import java.util.Map;

class RowPlacement {
  final List nodes;
  final Map connectors;

  public RowPlacement(List nodes, Map connectors) {
    this.nodes = nodes;
    this.connectors = connectors;
  }
}

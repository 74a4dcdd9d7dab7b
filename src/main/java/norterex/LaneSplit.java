package norterex;

import java.util.List;
import java.util.Map;

/**
 * Parents that got no new connector, and the existing connectors grouped by parent.
 */
class LaneSplit {
  /**
   * nodes holds parent keys; connectorsByNode maps each parent key to its List of Connector.
   */
  final List nodes;
  final Map connectorsByNode;

  public LaneSplit(List nodes, Map connectorsByNode) {
    this.nodes = nodes;
    this.connectorsByNode = connectorsByNode;
  }
}

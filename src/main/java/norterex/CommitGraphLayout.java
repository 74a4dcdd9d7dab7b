/*
 * Lays out a commit graph one row at a time in list order, giving each row a column and the
 * connectors that pass through or end at it. For each row after the first, layout reopens a
 * LaneTable from the previous row and releases that row's lanes. It then indexes the open
 * connectors by the node they lead to and merges several connectors ending at the new row into one
 * anchor. Next it opens connectors for the previous row's remaining neighbors, places the row's
 * column and wires up the connectors. The helpers share the per-row LaneTable and ConnectorIndex,
 * and they must run in the order layout calls them, because later steps read columns that earlier
 * steps set.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CommitGraphLayout {

    private final NodeGraph graph;  // the node graph being laid out
    private final PathMetric metric;  // gives node positions and separations
    private final NodeComparator comparator;  // orders connectors ending at the same node

    public CommitGraphLayout(@NotNull NodeGraph graph, @NotNull PathMetric metric) {
        this.graph = graph;
        this.comparator = new NodeComparator(graph);
        this.metric = metric;
    }

    /**
     * Expects LineEntry elements, and each row's index becomes its list position. The first row
     * takes its metric position as its column, since there is no previous row to take lanes from.
     */
    public void layout(@NotNull List rowNodes) {
        for (int k = 0; k < rowNodes.size(); k++) {
            LineEntry entry = (LineEntry) rowNodes.get(k);
            RowNode node = entry.getRow();  // the current node in the list
            node.setIndex(k);
            int index = this.metric.indexOf(node.getNode());
            if (k == 0) {
                node.setColumn(index);
                updateExtent(node);
                continue;
            }
            RowNode parent = ((LineEntry) rowNodes.get(k - 1)).getRow();  // the previous node in the list
            Object parentId = parent.getNode();
            List neighbors = new ArrayList(graph.neighbors(parentId));
            LaneTable lanes = LaneTable.open(parent, false);
            detachEdges(parent, lanes);
            ConnectorIndex parentLinks = collectEdges(parent, neighbors, lanes.getLanes());
            // selectEdges runs before addSiblingEdges because it removes merged connectors from
            // parentLinks under the row's node, which changes whether that node counts as already
            // connected.
            EndMerge selected = selectEdges(node, index, parentLinks, lanes);
            List leftLinks = addSiblingEdges(parent, node, parentLinks, lanes);

            // The lane ending at the row is moved to its metric column and that column is reserved
            // before compaction. assignColumn then reads the final column from the compacted
            // table.
            moveEdgeToColumn(node, index, lanes);
            reserveColumn(node, index, lanes);
            lanes.compact();
            assignColumn(node, index, lanes);

            // The list is rebuilt from non-null lanes before connectEdges and moveEdges append to
            // it; clearing it afterwards would drop their connectors.
            node.getConnectors().clear();
            Iterator it = lanes.getLanes().iterator();
            do {
                if (!it.hasNext())
                    break;
                Connector lane = (Connector) it.next();
                if (lane != null)
                    node.getConnectors().add(lane);
            } while (true);
            connectEdges(leftLinks, parent, node, parentLinks, lanes);
            moveEdges(selected, parent, node, lanes);
            // Extent is computed last so it covers the connectors that connectEdges and moveEdges
            // added.
            updateExtent(node);
        }

    }

    private void detachEdges(RowNode row, LaneTable lanes) {
        Collection endLine = lanes.connectorsOf(row);
        Iterator it;
        for (it = endLine.iterator(); it.hasNext(); ) {
            Connector segment = (Connector) it.next();
            lanes.release(segment, false);
        }
    }

    /**
     * Two or more connectors may end at this row. The one whose columnAt(-1) equals the column
     * becomes the anchor, and Check allows at most one such match. If none matches, the first of
     * the rest in comparator order becomes the anchor. For example, ending columns 1, 3 and 4 with
     * column 3 make the connector at 3 the anchor and the others get released.
     */
    private EndMerge selectEdges(RowNode row, int column, ConnectorIndex parentLinks, LaneTable lanes) {
        Object rowId = row.getNode();
        List endLine = new ArrayList();
        Iterator it = lanes.getLanes().iterator();
        Connector segment;
        while (it.hasNext()) {
            segment = (Connector) it.next();
            if (segment != null && segment.getEnd() == row)
                endLine.add(segment);
        }

        // With zero or one connector ending here nothing is merged, so moveEdges later finds
        // nothing to relink.
        if (endLine.size() <= 1)
            return new EndMerge(Collections.emptyList(), null);
        ListUtil.sort(endLine, comparator);
        Connector lane = null;
        List sortedEndLine = new ArrayList();  // the connectors ending here outside the given column
        Iterator endIt = endLine.iterator();
        Connector line;
        int terminus;
        do {
            if (!endIt.hasNext())
                break;
            line = (Connector) endIt.next();
            terminus = Connector.columnAt(line, -1);
            if (terminus != column) {
                sortedEndLine.add(line);
                continue;
            }
            Check.isTrue(lane == null);
            lane = line;
        } while (true);
        // Holds because two or more connectors end here and at most one can sit in the column.
        Check.isTrue(sortedEndLine.size() >= 1);
        if (lane == null)
            lane = (Connector) sortedEndLine.removeFirst();
        it = sortedEndLine.iterator();

        while (it.hasNext()) {
            segment = (Connector) it.next();
            lanes.release(segment, false);
            parentLinks.remove(rowId, segment);
        }
        return new EndMerge(sortedEndLine, lane);
    }

    /**
     * Splits the previous row's neighbors into those with an open connector in parentLinks and
     * those needing a new one. The first neighbor counts as connected only if it is the new row's
     * node.
     */
    private List addSiblingEdges(RowNode parent, RowNode row, ConnectorIndex parentLinks, LaneTable lanes) {
        Object parentId = parent.getNode();
        Object rowId = row.getNode();
        List children = new ArrayList(graph.neighbors(parentId));
        List selectedChildren = new ArrayList();  // neighbors that are connected later on
        List unselectedChildren = new ArrayList();  // neighbors that get a new connector here
        for (int k = 0; k < children.size(); k++) {
            Object partnerId = children.get(k);
            if (parentLinks.connectedTo(partnerId).size() > 0 && (k > 0 || partnerId == rowId))
                selectedChildren.add(partnerId);
            else
                unselectedChildren.add(partnerId);
        }
        List lines = lanes.getSlots();
        for (int k = 0; k < unselectedChildren.size(); k++) {
            Object partnerId = unselectedChildren.get(k);
            RowNode partner = graph.rowOf(partnerId);
            Object partnerNodeId = partner.getNode();
            Connector line = new Connector(parent, partner, true);
            line.getCost().set(metric.separation(parentId, partnerId));
            int parentColumn = metric.indexOf(parentId);
            int partnerColumn = metric.indexOf(partnerNodeId);
            // The first new connector keeps the parent's column. Later ones take the partner's
            // metric column when that slot is past the slot list's end or empty, and otherwise the
            // parent's column. For example, with slots [A, null] and partner column 1, the
            // connector goes to column 1; with partner column 0 it falls back to the parent's
            // column.
            lanes.put(line, k != 0 && (lines.size() <= partnerColumn || lines.get(partnerColumn) == null) ? partnerColumn : parentColumn);
            parent.getConnectors().add(line);
        }

        return selectedChildren;
    }

    /**
     * For each connected neighbor, builds a connector from the previous row. It is linked to the
     * first matching open connector in comparator order and ends on the new row in that
     * connector's compacted lane column. The open connector is attached to both rows unless the
     * neighbor is the new row itself.
     */
    private void connectEdges(List selectedChildren,
                              RowNode parent, RowNode row, ConnectorIndex parentLinks, @NotNull LaneTable lanes) {
        Object parentId = parent.getNode();
        Iterator it = selectedChildren.iterator();
        while (it.hasNext()) {
            Object partnerId = it.next();
            List parentLines = ListUtil.sort(parentLinks.connectedTo(partnerId), comparator);
            Check.isTrue(parentLines.size() >= 1);
            Connector parentLine = (Connector) parentLines.iterator().next();
            int rowColumn = Check.notNull(lanes.columnOf(parentLine));
            RowNode partner = graph.rowOf(partnerId);
            Connector line = new Connector(parent, partner, true);
            line.link(parent.getIndex(), parentLine);
            line.getCost().set(metric.separation(parentId, partnerId));
            line.setEnd(row.getIndex(), rowColumn, ConnectorKind.TARGET);
            if (row.getNode() != partnerId)
                parentLine.attach(parent, row);
            parent.getConnectors().add(line);
            row.getConnectors().add(line);
        }
    }

    /**
     * Each released connector is relinked to the anchor. It starts at the previous row in its own
     * columnAt(-1) column and ends on the new row in the anchor's column, so merged connectors
     * converge into one lane.
     */
    private void moveEdges(EndMerge parentLines, RowNode parent, RowNode row, @NotNull LaneTable lanes) {
        Connector lane = parentLines.anchor;
        Iterator it = parentLines.others.iterator();
        while (it.hasNext()) {
            Connector childLine = (Connector) it.next();
            int laneColumn = Check.notNull(lanes.columnOf(lane));
            childLine.link(parent.getIndex(), lane);
            childLine.setStart(parent.getIndex(), Connector.columnAt(childLine, -1), ConnectorKind.SOURCE);
            childLine.setEnd(row.getIndex(), laneColumn, ConnectorKind.TARGET);
            row.getConnectors().add(childLine);
        }
    }

    /**
     * Scans lanes left to right, and each occupied lane at the current candidate pushes it one
     * column right until the lane ending at this row is reached. For example, with column 1 and
     * lanes [A, B, C, X] where X ends here, B moves the candidate to 2, C moves it to 3, and X at
     * index 3 passes the check.
     */
    private static void assignColumn(RowNode row, int column, LaneTable lanes) {
        List lines = lanes.getLanes();
        for (int i = 0; i < lines.size(); i++) {
            Connector lane = (Connector) lines.get(i);
            if (lane == null) {
                continue;
            }
            if (lane.getEnd() == row) {
                Check.isTrue(column == Connector.columnAt(lane, -1));
                break;
            }
            // an occupied lane at the candidate column pushes the row one column further
            if (i == column) {
                column++;
            }
        }
        row.setColumn(column);
    }

    /**
     * Starts from the row's own column and takes the largest distanceTo over its connectors; with
     * no connectors the extent equals the column.
     */
    private static void updateExtent(RowNode row) {
        int extent = row.getColumn();
        Connector c;
        int d;
        for (Iterator it = row.getConnectors().iterator(); it.hasNext(); extent = Math.max(extent, d)) {
            c = (Connector) it.next();
            d = c.distanceTo(row);
        }

        row.setExtent(extent);
    }

    /**
     * Only the first lane ending at this row is moved, and only if it is not already at the
     * column; if none ends here the table is unchanged.
     */
    private static void moveEdgeToColumn(RowNode row, int column, LaneTable lanes) {
        List lines = lanes.getLanes();
        for (int i = 0; i < lines.size(); i++) {
            Connector lane = (Connector) lines.get(i);
            if (lane != null && lane.getEnd() == row) {
                if (i == column) {
                    return;
                }
                lanes.placeAt(lane, column, false);
                return;
            }
        }
    }

    /**
     * Inserts a lane at the column only when the column lies inside the lane list, the slot there
     * is occupied and no lane ends at this row.
     */
    private static void reserveColumn(RowNode row, int column, LaneTable lanes) {
        List lines = lanes.getLanes();
        if (column >= lines.size()) {
            return;
        }
        int i = 0;
        Iterator it = lines.iterator();
        while (it.hasNext()) {
            Connector lane = (Connector) it.next();
            if (lane == null) {
                if (i == column)
                    return;
            } else
            if (lane.getEnd() == row)
                return;
            i++;
        }
        lanes.insertLane(column);
    }

    /**
     * Node identity is compared with ==. A lane is indexed under its key when that key is one of
     * the neighbors and the lane does not start at this row's node.
     */
    private static ConnectorIndex collectEdges(RowNode row, List neighbors, List lines) {
        ConnectorIndex parentLinks = ConnectorIndex.create();
        Iterator p = neighbors.iterator();
        while (p.hasNext()) {
            Object neighbor = p.next();
            Iterator l = lines.iterator();
            while (l.hasNext()) {
                Connector line = (Connector) l.next();
                if (line == null)
                    continue;
                Object childId = line.getStart();
                Object parentId = line.getKey();
                if (childId != row.getNode() && parentId == neighbor)
                    parentLinks.add(parentId, line);
            }
        }
        return parentLinks;
    }

}

/*
 * Lays out the lines of a LayoutModel from top to bottom, giving each row node a column and a set
 * of lane connectors to its parents. The first row only links to its parents and takes its column.
 * Each later row builds a LaneTable from the previous row, then runs its steps in a fixed order:
 * create connectors for parents that no active lane reaches, reuse or move existing lanes, insert
 * connectors whose deferred span ends here, then pick the column. The non-null lanes become the
 * row's active connectors, and the previous row is released once the current line is marked done.
 * The model must have no done lines and no active nodes before layout starts.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Needed because the raw List and Map fields of LaneSplit and RowPlacement are cast to typed
 * collections.
 */
@SuppressWarnings("unchecked")
public class GraphLayouter {
  private static final Log LOG = LogFactory.getLogger("sc.log.graph");
  private static final Log STATS_LOG = LogFactory.getLogger("sc.log.graph.statistics");
  /**
   * Shared result meaning no column was applied; it has applied set to false, so layout treats it
   * as having no forced column.
   */
  private static final Placement NONE = new Placement(false, null);

  private final NodeGraph graph;
  private final LayoutOptions options;
  private final NodeLabels labels;
  private final Comparator<Connector> comparator;
  private final @Nullable LayoutListener listener;
  private final int rowSpacing;
  /**
   * Counts every notifyListener call, even when there is no listener, so the step numbers passed
   * to a listener count all events.
   */
  private int step;

  public GraphLayouter(@NotNull NodeGraph graph, @NotNull LayoutOptions options, @NotNull NodeLabels labels, @Nullable LayoutListener listener) {
    this.options = options;
    this.labels = labels;
    this.graph = graph;
    // Orders deferred connectors before placeDeferredConnectors reinserts them.
    this.comparator = new NodeComparator(graph);
    this.listener = listener;
    this.rowSpacing = options.rowSpacing();
  }

  public void layout(@NotNull LayoutModel model) {
    List<LineEntry> lines = model.lines();
    // The graph nodes that have a line in this model; splitLanes uses it to tell whether a parent
    // has a row at all.
    Set<Object> rowNodes = collectRowNodes(lines);

    notifyListener("initialization", model, null);
    Checks.check(model.doneLines().isEmpty());

    for (LineEntry lineEntry : model.lines()) {
      Checks.check(!lineEntry.node().isActive());
    }

    // Taken before the loop so that the reported count covers only lines marked done in this call.
    int before = model.doneLines().size();
    long start = System.currentTimeMillis();

    int count = lines.size();
    // All indexes are set before the main loop, so a row can refer to nodes further down that it
    // has not visited yet.
    for (int row = 0; row < count; row++) {
      lines.get(row).node().setIndex(row);
    }

    int total = lines.size();
    for (int row = 0; row < total; row++) {
      LineEntry lineEntry = lines.get(row);
      RowNode rowNode = lineEntry.node();
      setNodeLabel(rowNode);

      Integer columnHint = labels.sortKey(rowNode.node());
      // The first row has no previous row to take lanes from, so it takes the sort-key hint as its
      // column, or 0 when there is none.
      if (row == 0) {
        addConnectorsTo(rowNode, row);
        rowNode.setColumn(columnHint != null ? columnHint : 0);
        updateMaxIndex(rowNode);
        model.markDone(lineEntry);
        continue;
      }

      RowNode previousRow = lines.get(row - 1).node();
      if (LOG.isEnabled()) {
        LOG.log("Layouting line " + row + ": activeConnectors=" + previousRow.activeConnectors().size() + ";inactiveConnectors=" + previousRow.inactiveConnectors().size());
      }

      // The order matters: inherited inactive connectors must be present before the lane table is
      // built and the previous row's starting connectors are moved into the inactive list.
      inheritInactive(rowNode, previousRow);
      LaneTable lanes = LaneTable.create(previousRow, options.laneLimit());
      moveConnectorsToRow(previousRow, rowNode, lanes);

      LaneSplit split = splitLanes(previousRow, lanes, rowNodes);
      pushDownConnectors(previousRow, lanes);
      addConnectorsTo(rowNode, row);

      // Called before placeLanes so that surplus outgoing lanes are already inactive in the table;
      // applyConnectors later reattaches them.
      List<Connector> detached = collectExtraConnectors(rowNode, lanes);
      RowPlacement placement = placeLanes(split, previousRow, rowNode, lanes);
      Placement preferred = findPlacement(previousRow, rowNode, lanes);

      // Only a placement that applied with a column forces the next free index; a move done inside
      // computePlacement returns a null column.
      Integer forced = preferred.applied ? preferred.column : null;
      lanes.extend(nextFreeIndex(rowNode, lanes, forced), options.strictLanes());
      placeDeferredConnectors(rowNode, lanes);
      lanes.trim();

      // A lane that targets this row fixes the column; otherwise the first empty lane at or after
      // the hint is used.
      rowNode.setColumn(findFreeColumn(rowNode, lanes, columnHint));
      rowNode.activeConnectors().clear();

      // Null entries are empty lanes and are dropped, so the active list holds only real
      // connectors in lane order.
      for (Connector connector : lanes.entries()) {
        if (connector != null) {
          rowNode.activeConnectors().add(connector);
        }
      }

      applyLanePlacement(previousRow, rowNode, lanes, placement);
      applyConnectors(previousRow, rowNode, lanes, detached);
      updateMaxIndex(rowNode);

      notifyListener("row-done", model, previousRow);
      model.markDone(lineEntry);
      // The previous row is released only after the current line is done, because every step above
      // still reads it.
      previousRow.release();
    }

    int processed = model.doneLines().size() - before;
    Timing.report(start, System.currentTimeMillis(), () -> "layouting of " + processed + " lines", STATS_LOG);
  }

  /**
   * Each parent gets a slot link unless it is already active at or above this row. Its slot index
   * is set from its label, and only the first parent is linked with the flag set to true.
   */
  private void addConnectorsTo(RowNode node, int row) {
    int slotIndex = node.slot().index();
    List<Object> parents = graph.parentsOf(node.node());
    for (int i = 0; i < parents.size(); i++) {
      Object parentKey = parents.get(i);
      RowNode parent = graph.rowNodeOf(parentKey);
      if (parent.isActive() && parent.row() <= row)
        continue;

      RowSlot parentSlot = parent.slot();
      parentSlot.setIndex(labels.labelOf(parentKey));
      node.slot().link(parentSlot, slotIndex, i == 0);
    }
  }

  private void setNodeLabel(RowNode node) {
    node.slot().setIndex(labels.labelOf(node.node()));
  }

  private void inheritInactive(RowNode node, RowNode previousRow) {
    node.inactiveConnectors().addAll(previousRow.inactiveConnectors());
  }

  /**
   * Here node is the row above and nextRow is the row being laid out. The lane connector at node
   * is marked active first.
   */
  private void moveConnectorsToRow(RowNode node, RowNode nextRow, LaneTable lanes) {
    Connector focused = lanes.connectorAt(node);
    if (focused != null) {
      lanes.setActive(focused, true);
    }

    // connectors that start at this row become inactive in the following row
    int rowIndex = node.row();
    for (Connector active : node.activeConnectors()) {
      Integer startRow = active.startRow();
      // A null start row means the connector has no deferred start and is left alone.
      if (startRow == null || startRow != rowIndex)
        continue;

      lanes.setActive(active, true);
      nextRow.activeConnectors().remove(active);
      nextRow.inactiveConnectors().add(active);
    }
  }

  /**
   * Parents are sorted by slot index, and existing lanes are grouped by the parent they target. A
   * parent is selected when none of its grouped connectors is active, and each selected parent
   * gets a new connector that is inserted at the parent's sort key. The other parents are returned
   * for placeLanes.
   */
  private LaneSplit splitLanes(RowNode node, LaneTable lanes, Set<Object> rowNodes) {
    Object entity = node.node();

    List<Object> parents = Lists.sorted(graph.parentsOf(entity), (o1, o2) -> Ints.compare(graph.rowNodeOf(o1).slot().index(), graph.rowNodeOf(o2).slot().index()));
    if (parents.isEmpty())
      return new LaneSplit(Collections.emptyList(), Collections.emptyMap());

    Map<Object, List<Connector>> connectorsByParent = groupByTarget(node, parents, lanes.entries());
    List<Object> selected = new ArrayList<>();

    // In two-sided mode the first parent always gets its own new connector, even when an active
    // lane already reaches it.
    if (options.isTwoSided()) {
      selected.add(parents.getFirst());
    }

    for (Object parent : parents) {
      List<Connector> candidates = connectorsByParent.get(parent);
      if (candidates != null) {
        boolean active = false;
        for (Connector candidate : candidates) {
          active |= candidate.isActive();
        }

        if (active)
          continue;
      }

      if (!selected.contains(parent))
        selected.add(parent);
    }

    for (Object parent : selected) {
      RowNode target = graph.rowNodeOf(parent);
      boolean hasRow = rowNodes.contains(target.node());
      // A parent with no line counts as sitting just past the last line, so it always gets the
      // long-gap treatment.
      int row = hasRow ? target.row() : rowNodes.size();
      // Example: minGap 3, node row 5, parent row 9: 9 >= 8, so with rowSpacing 2 the connector
      // starts at row 7 and ends at row 7.
      boolean needMoreSpace = row >= node.row() + options.minGap();

      Connector lane = newConnector(node, target, !needMoreSpace);
      if (needMoreSpace) {
        int gap = rowSpacing;
        lane.setStartRow(node.row() + gap);
        if (hasRow) {
          lane.setEndRow(target.row() - gap);
        }
      }

      lanes.insert(lane, labels.sortKey(target.node()));
      node.activeConnectors().add(lane);
    }

    List<Object> remaining = new ArrayList<>(parents);
    remaining.removeAll(selected);
    return new LaneSplit(remaining, connectorsByParent);
  }

  /**
   * Each remaining parent reuses its best active existing connector. The connector is attached to
   * both rows unless the next row is that parent itself.
   */
  private RowPlacement placeLanes(LaneSplit split, RowNode node, RowNode nextRow, LaneTable lanes) {
    Map<Object, Connector> placed = new HashMap<>();
    for (Object parent : split.nodes) {
      Connector lane = Checks.nonNull(findBestConnector(lanes, (List<Connector>) split.connectorsByNode.get(parent)));
      placed.put(parent, lane);

      if (nextRow.node() != parent) {
        lane.attach(node, nextRow);
      }
    }
    return new RowPlacement(split.nodes, placed);
  }

  /**
   * Returns the active connector with the smallest lane index; on a tie the earlier one in the
   * list wins. Example: active connectors at lanes 4, 2 and 2 select the first one at lane 2.
   * Returns null when none is active and in the table.
   */
  @Nullable
  private Connector findBestConnector(@NotNull LaneTable table, @NotNull List<Connector> list) {
    Connector chosen = null;
    int lane = -1;

    for (Connector connector : list) {
      if (!connector.isActive())
        continue;

      Integer row = table.indexOf(connector);
      if (row == null) {
        continue;
      }

      int rowIndex = Checks.nonNull(row);
      if (chosen != null && rowIndex >= lane) {
        continue;
      }

      chosen = connector;
      lane = rowIndex;
    }
    return chosen;
  }

  /**
   * Merged nodes first get their parents' lanes ordered. If a lane already targets nextRow, a
   * placement is computed only when nextRow's slot has a parent.
   */
  private @NotNull Placement findPlacement(RowNode node, RowNode nextRow, LaneTable lanes) {
    if (labels.isMerged(node.node())) {
      resolveCollisions(node, lanes);
    }

    for (Connector current : lanes.entries()) {
      if (current == null || current.target() != nextRow)
        continue;

      if (nextRow.slot().parent() != null) {
        return computePlacement(current.source(), nextRow, lanes, null);
      }
      return NONE;
    }
    return computePlacement(null, nextRow, lanes, null);
  }

  /**
   * Scans the starting lanes that target the first parent and stops at the first one whose source
   * is node. Active lanes to the right of node's column are moved to that column.
   */
  private void pushDownConnectors(RowNode node, LaneTable lanes) {
    List<Object> parents = graph.parentsOf(node.node());
    if (parents.isEmpty())
      return;

    Object anchor = parents.getFirst();
    for (Connector connector : lanes.initialEntries()) {
      if (connector == null || connector.target().node() != anchor)
        continue;

      if (connector.source() == node)
        break;

      int lane = Checks.nonNull(lanes.indexOf(connector));
      if (lane <= node.column() || !connector.isActive())
        continue;

      lanes.place(connector, node.column(), true);
    }
  }

  /**
   * Repeats passes until the first lanes of successive parents appear in increasing lane order.
   * Example: parent A's lane at 3 and parent B's at 1: B's lane is moved to 4 and the pass
   * restarts.
   */
  private void resolveCollisions(RowNode node, LaneTable lanes) {
    Object entity = node.node();
    List<Object> parents = graph.parentsOf(entity);
    if (parents.size() <= 1)
      return;

    boolean changed;
    do {
      changed = false;
      int lastLane = -1;

      // The !changed condition ends the pass right after a move, because lane indexes have
      // shifted.
      for (int i = 0; i < parents.size() && !changed; i++) {
        Object parent = parents.get(i);
        List<Connector> entries = lanes.entries();
        for (int l = 0; l < entries.size(); l++) {
          Connector connector = entries.get(l);
          if (connector == null || connector.targetKey() != parent)
            continue;

          if (l < lastLane) {
            lanes.place(connector, lastLane + 1, true);
            changed = true;
          } else {
            lastLane = l;
          }
          break;
        }
      }
    } while (changed);
  }

  /**
   * Scans every lane. Connectors to target pick the match, and the other connectors narrow the
   * window [lower, upper] where the match may sit, based on where their smallest source index lies
   * relative to the target's slot index.
   */
  private @NotNull Placement computePlacement(@Nullable RowNode source, @NotNull RowNode target, LaneTable lanes, @Nullable Integer next) {
    int index = target.slot().index();
    // A target whose slot index equals its bottom, or is MAX_VALUE, is never moved.
    if (target.slot().bottom() == index)
      return NONE;
    if (index == Integer.MAX_VALUE)
      return NONE;

    List<Connector> connectors = lanes.entries();
    Connector match = null;
    int lane = -1;

    int lower = -1;
    int upper = Integer.MAX_VALUE;

    for (int i = 0; i < connectors.size(); i++) {
      Connector connector = connectors.get(i);
      if (connector == null)
        continue;

      if (connector.target() == target) {
        // Only two-sided mode allows two connectors without a start row to reach the same target.
        Checks.check(match == null || connector.startRow() != null || match.startRow() != null || options.isTwoSided());
        // A later connector replaces the match when it has no start row but the match has one, or
        // when it comes from the given source.
        if (match == null || connector.startRow() == null && match.startRow() != null || connector.source() == source) {
          lane = i;
          match = connector;
        }

        Object sourceNode = connector.source().node();
        if (labels.isMerged(sourceNode)) {
          List<Object> sourceKeys = graph.parentsOf(sourceNode);
          int parentIndex = sourceKeys.indexOf(connector.targetKey());
          if (sourceKeys.size() >= 2) {
            for (Connector other : lanes.entries()) {
              if (other == null)
                continue;

              if (other == connector)
                break;

              int l = sourceKeys.indexOf(other.sourceKey());
              if (l >= 0 && l < parentIndex) {
                int f = Checks.nonNull(lanes.indexOf(other));
                lower = Math.max(lower, f + 1);
                // Keeps upper from dropping below lower once a lower bound is raised.
                upper = Math.max(lower, upper);
              }

              l = sourceKeys.indexOf(other.targetKey());
              if (l >= 0 && l < parentIndex) {
                int f = Checks.nonNull(lanes.indexOf(other));
                lower = Math.max(lower, f + 1);
                upper = Math.max(lower, upper);
              }
            }
          }
        }

      } else {
        // The smallest slot index among the source and its extra nodes decides whether this lane
        // lies left or right of the target.
        int sourceIndex = connector.source().slot().index();
        for (RowNode m : connector.extraNodes()) {
          int v = m.slot().index();
          if (sourceIndex > v)
            sourceIndex = v;
        }

        if (sourceIndex < index) {
          lower = Math.max(lower, i + 1);
        }
        if (sourceIndex > index && upper == Integer.MAX_VALUE) {
          upper = i;
        }
      }
    }

    // With no match, the highest empty lane in [lower, upper] is returned as a forced column.
    // Example: lower 2, upper 5 and lane 3 empty gives 3. If none is empty, lane upper is reserved
    // and returned.
    if (match == null) {
      if (upper == Integer.MAX_VALUE)
        return NONE;

      for (int i = upper; i >= Math.max(0, lower); i--) {
        if (connectors.get(i) == null) {
          return new Placement(true, i);
        }
      }
      lanes.reserve(upper);
      return new Placement(true, upper);
    }

    // lowest and highest bound the run of empty lanes around the match.
    int lowest = lane;
    while (lowest > 0 && connectors.get(lowest - 1) == null)
      lowest--;

    int highest = lane;
    while (highest < connectors.size() - 1 && connectors.get(highest + 1) == null)
      highest++;

    int column;
    // With a requested column, nothing moves if the column is already reachable through empty
    // lanes next to the match. Otherwise the requested column is used inside the window, or upper
    // if upper is bounded.
    if (next != null) {
      if (lowest <= next && next <= highest) {
        return NONE;
      }
      if (lower <= next && next <= upper) {
        column = next;
      } else if (upper != Integer.MAX_VALUE) {
        column = upper;
      } else {
        return NONE;
      }
    } else {
      // The match stays put when it is already inside the window. Example: lower 4, upper
      // unbounded, match at 2 moves it to 4.
      if (lower <= lane && (lane <= upper || upper == Integer.MAX_VALUE))
        return NONE;

      if (lower > upper)
        return NONE;

      column = upper != Integer.MAX_VALUE ? upper : lower;
    }
    // The match itself is moved, so the result carries no column and layout does not force one.
    lanes.place(match, column, true);
    target.slot().clearPending();
    return new Placement(true, null);
  }

  /**
   * A requested column always wins. Otherwise only nodes with two or more parents get the lane
   * just right of their own connector, and only when that lane is free.
   */
  private @Nullable Integer nextFreeIndex(RowNode node, LaneTable lanes, @Nullable Integer requested) {
    if (requested != null) {
      return requested;
    }
    int parentCount = graph.parentsOf(node.node()).size();
    if (parentCount < 2)
      return null;

    Connector active = lanes.connectorAt(node);
    if (active == null)
      return null;

    Integer index = lanes.indexOf(active);
    if (index == null)
      return null;

    int lane = index + 1;
    if (!lanes.isFree(lane))
      return null;

    return lane;
  }

  /**
   * Candidates are collected first so that the inactive collection is not changed while it is
   * being iterated. They are inserted in comparator order, so earlier inserts shift the later
   * positions.
   */
  private void placeDeferredConnectors(@NotNull RowNode node, @NotNull LaneTable table) {
    List<Connector> list = new ArrayList<>();
    for (Connector current : node.inactiveConnectors()) {
      Integer end = current.endRow();
      if (end != null && end == node.row()) {
        list.add(current);
      }
    }
    if (list.isEmpty())
      return;

    for (Connector current : Lists.sorted(list, comparator)) {
      RowNode target = current.target();
      int column = findInsertIndex(target, null, table);
      table.insert(current, column);
      node.inactiveConnectors().remove(current);
    }
  }

  /**
   * When a node owns several outgoing lanes, one is kept: the first active one, or else the first
   * one. The others are deactivated and returned for applyConnectors.
   */
  private List<Connector> collectExtraConnectors(RowNode node, LaneTable laneTable) {
    List<Connector> list = laneTable.outgoing(node);
    if (list.size() <= 1)
      return Collections.emptyList();

    Connector active = null;
    for (Connector connector : list) {
      if (connector.isActive()) {
        active = connector;
        break;
      }
    }
    if (active == null) active = list.getFirst();

    List<Connector> results = new ArrayList<>();
    for (Connector connector : list) {
      if (connector == active)
        continue;
      laneTable.setActive(connector, false);
      results.add(connector);
    }
    return results;
  }

  /**
   * For each reused parent, a new connector from node to the parent is linked to the chosen lane
   * at node's row and ends at nextRow in that lane's index.
   */
  private void applyLanePlacement(RowNode node, RowNode nextRow, @NotNull LaneTable table, @NotNull RowPlacement placement) {
    List<Object> sources = graph.parentsOf(node.node());
    for (Object source : placement.nodes) {
      Connector connector = Checks.nonNull((Connector) placement.connectors.get(source));
      int tag = Checks.nonNull(table.indexOf(connector));

      Connector target = newConnector(node, graph.rowNodeOf(source), false);
      target.link(node.row(), connector);
      target.setEnd(nextRow.row(), tag, ConnectorKind.TARGET);

      // Flags are copied unless nextRow is the parent and that parent is node's first parent. The
      // size check guards getFirst on an empty list.
      if (nextRow.node() != source) {
        target.flags().merge(connector.flags());
      } else if (sources.size() < 1 || sources.getFirst() != source) {
        target.flags().merge(connector.flags());
      }

      node.activeConnectors().add(target);
      nextRow.activeConnectors().add(target);
    }
  }

  private void applyConnectors(@NotNull RowNode node, @NotNull RowNode nextRow, @NotNull LaneTable table, @NotNull List<Connector> connectors) {
    for (Connector connector : connectors) {
      // A column of -1 means the connector has no column yet, which is allowed only when node is
      // its source; then node's column is used.
      int startColumn = Connector.columnAt(connector, -1);
      if (startColumn == -1) {
        Checks.check(node == connector.source());
        startColumn = node.column();
      }

      Checks.check(table.indexOf(connector) == null);

      // The detached connector ends at the lane currently holding its target and is linked to that
      // lane.
      Connector target = Checks.nonNull(table.connectorAt(connector.target()));

      int startRow = node.row();
      int endRow = nextRow.row();
      int endColumn = Checks.nonNull(table.indexOf(target));

      connector.setStart(startRow, startColumn, ConnectorKind.SOURCE);
      connector.setEnd(endRow, endColumn, ConnectorKind.TARGET);
      connector.link(startRow, target);

      nextRow.activeConnectors().add(connector);
    }
  }

  /**
   * The max index is the largest of the column and each active connector's height at this node.
   */
  private void updateMaxIndex(RowNode node) {
    int maxIndex = node.column();
    for (Connector connector : node.activeConnectors()) {
      maxIndex = Math.max(maxIndex, connector.heightFor(node));
    }
    node.setMaxIndex(maxIndex);
  }

  /**
   * The source must have a timestamp, and it must be strictly earlier than the target's when the
   * target has one; otherwise a LayoutException carries both values.
   */
  private Connector newConnector(RowNode before, RowNode after, boolean cross) {
    long start = Checks.nonNull(graph.timestampOf(before.node()));
    Long end = graph.timestampOf(after.node());
    if (end != null && start >= end) {
      throw new LayoutException(start + "," + end);
    }
    return new Connector(before, after, cross);
  }

  /**
   * Returns the first lane whose target slot index exceeds the new one, or the first empty lane
   * once the last seen index is at least the new one. Example: target index 5 and lanes [2, empty,
   * 7] give 2.
   */
  private int findInsertIndex(@NotNull RowNode target, @Nullable Connector skip, @NotNull LaneTable table) {
    int newLane = target.slot().index();
    int index = 0;
    int pos = 0;

    List<Connector> entries = table.entries();
    for (; index < entries.size(); index++) {
      Connector current = entries.get(index);
      if (current == null) {
        if (newLane <= pos)
          return index;
        continue;
      }

      if (current == skip) {
        continue;
      }

      pos = current.target().slot().index();
      if (pos > newLane)
        return index;
    }

    return index;
  }

  private void notifyListener(String event, LayoutModel model, @Nullable RowNode current) {
    step++;
    if (listener == null)
      return;

    // Without a current row, for example at initialization, both counts are reported as 0.
    int activeCount = current != null ? current.activeConnectors().size() : 0;
    int inactiveCount = current != null ? current.inactiveConnectors().size() : 0;
    listener.onStep(event, model.doneLines(), step, graph, activeCount, inactiveCount);
  }

  private static Set<Object> collectRowNodes(List<LineEntry> lines) {
    Set<Object> set = new HashSet<>();
    for (LineEntry lineEntry : lines) {
      set.add(lineEntry.node().node());
    }
    return set;
  }

  /**
   * All lanes targeting the node must agree on one column; a lane with no column falls back to its
   * source's column.
   */
  private static int findFreeColumn(RowNode node, LaneTable table, @Nullable Integer preferred) {
    List<Connector> entries = table.entries();
    Integer suggested = null;

    for (Connector connector : entries) {
      if (connector != null && connector.target() == node) {
        int column = Connector.columnAt(connector, connector.source().column());
        if (suggested == null) {
          suggested = column;
          continue;
        }
        Checks.check(suggested == column);
      }
    }

    if (suggested != null) return suggested;

    return findFreeSlot(table, 0, null, preferred);
  }

  private static Map<Object, List<Connector>> groupByTarget(RowNode node, List<Object> parents, List<Connector> candidates) {
    Map<Object, List<Connector>> map = new HashMap<>();

    for (Object parent : parents) for (Connector candidate : candidates) {
      if (candidate == null)
        continue;

      Integer start = candidate.startRow();
      Integer end = candidate.endRow();
      // Connectors inside their deferred span are ignored. Example: start 3 and end 6 are skipped
      // at row 4 but kept at row 6.
      if (start != null && start <= node.row() && (end == null || end > node.row()))
        continue;

      Object src = candidate.sourceKey();
      Object tgt = candidate.targetKey();

      // Connectors whose source is the node itself are excluded, so only lanes from other rows
      // count as existing routes.
      if (src != node.node() && tgt == parent) {
        List<Connector> list = map.computeIfAbsent(tgt, o -> new ArrayList<>());
        Checks.check(!list.contains(candidate));
        list.add(candidate);
      }
    }

    return map;
  }

  /**
   * Returns the first empty lane at or after target, starting from from and stepping over skip.
   * When none exists it returns the list size, which is a new lane at the end.
   */
  private static int findFreeSlot(LaneTable table, int from, @Nullable Integer skip, @Nullable Integer target) {
    List<Connector> list = table.entries();
    int index = from;

    for (int n = list.size(); index < n; index++) {
      if (skip != null && index == skip)
        continue;
      Connector connector = list.get(index);
      if (connector != null)
        continue;

      if (target == null || index >= target)
        break;
    }

    // The loop can end on skip, so the result is moved past it.
    if (skip != null && index == skip) index++;

    return index;
  }
}

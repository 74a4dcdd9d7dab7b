/*
 * Tests two layouts of a commit graph into rows with columns and lane connectors. GraphLayouter
 * fills a LayoutModel and can hide long edges. CommitGraphLayout places the rows by a PathMetric.
 * Histories are written as slash-separated lines, each a node followed by its parents with
 * children listed before parents, and both layouts must give the same columns on the fixed cases.
 * assertValid and lanesAt check the shared rules: no negative column, no two lanes in one column
 * of a row, a lane to a node sits at the node's column, and joins start and end on their lanes.
 */
package norterex;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class GraphLayoutTest {

	/**
	 * M merges C and E, and each branch runs through two commits down to the root A: E and D on
	 * one side, C and B on the other.
	 */
	private static final String MERGE = "M C E/E D/D A/C B/B A/A";
	private static final LayoutOptions PLAIN = new LayoutOptions(0, 1_000_000, Integer.MAX_VALUE, false, false);

	@Test
	void bothLayoutsGiveTheExpectedColumns() {
		// Each case pairs a history with the expected column of each row. For example, "X B/Y B/B
		// A/A" puts Y beside X because both point at B.
		String[][] cases = {
				{"D C/C B/B A/A", "[0, 0, 0, 0]"},
				{MERGE, "[0, 1, 1, 0, 0, 0]"},
				{"M C E/E D/C B/D A/B A/A", "[0, 1, 0, 1, 0, 0]"},
				{"M E C/E D/D A/C B/B A/A", "[0, 0, 0, 1, 1, 0]"},
				{"X B/Y B/B A/A", "[0, 1, 0, 0]"},
				{"M A B C/C R/B R/A R/R", "[0, 2, 1, 0, 0]"},
		};
		for (String[] c : cases) {
			List<LineEntry> rows = graphLayout(graph(c[0]), PLAIN);
			// The history string is the failure message, so it names the case that broke.
			assertEquals(c[1], columns(rows).toString(), c[0]);
			assertValid(rows);
			// The second layout gets its own graph built from the same history.
			NodeGraph graph = graph(c[0]);
			rows = commitLayout(graph, new GitPathMetric(graph));
			assertEquals(c[1], columns(rows).toString(), c[0]);
			assertValid(rows);
		}
	}

	@Test
	void graphLayouterJoinsLanesAndReportsSteps() {
		NodeGraph graph = graph(MERGE);
		LayoutModel model = new LayoutModel(graph);
		List<String> events = new ArrayList<>();
		// The listener records each event name with the size of its done collection. The expected
		// trace is one initialization followed by row-done with 1 through 5 rows done.
		new GraphLayouter(graph, PLAIN, new NodeLabels(graph), (event, done, step, g, active, inactive) -> events.add(event + done.size())).layout(model);
		List<LineEntry> rows = model.lines();
		assertValid(rows);
		// maxIndex is 1 on the rows between M and A, where both branches are open at once.
		assertEquals(List.of(0, 1, 1, 1, 1, 0), rows.stream().map(e -> e.node().maxIndex()).toList());
		assertEquals("{0:M→C,1:M→E}", lanesAt(rows.get(1).node()));
		// At A (row 5), the lane from B ends at column 0 as a target point, and it is linked to
		// the connector from D that joins it.
		Connector join = connector(rows.get(5).node(), "B");
		assertEquals(new Connector.Point(5, 0, ConnectorKind.TARGET), join.endPoint);
		assertSame(connector(rows.get(5).node(), "D"), join.linked);
		assertEquals("[initialization0, row-done1, row-done2, row-done3, row-done4, row-done5]", events.toString());
	}

	@Test
	void graphLayouterHidesLongEdges() {
		// T1 points at B past a chain of eight commits, which makes T1→B a long edge.
		NodeGraph graph = graph("T1 B/C1 C2/C2 C3/C3 C4/C4 C5/C5 C6/C6 C7/C7 C8/C8 B/B A/A");
		List<LineEntry> rows = graphLayout(graph, new LayoutOptions(1, 5, Integer.MAX_VALUE, false, false));
		assertEquals("[0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1]", columns(rows).toString());
		// Row 9 is B; the edge from T1 spans rows 1 to 8 and stays active although it is hidden.
		Connector edge = connector(rows.get(9).node(), "T1");
		assertEquals(1, edge.startRow());
		assertEquals(8, edge.endRow());
		assertTrue(edge.isActive());
		for (int row = 1; row < 10; row++) {
			// The edge appears only near its ends, in rows 1, 8 and 9, and not in the hidden rows
			// 2 through 7.
			assertEquals(row < 2 || row > 7, rows.get(row).node().activeConnectors().contains(edge), "row " + row);
		}
	}

	@Test
	void commitGraphLayoutRoutesAroundTheMetricColumns() {
		NodeGraph graph = graph(MERGE);
		List<LineEntry> rows = commitLayout(graph, new GitPathMetric(graph));
		assertEquals("{0:M→C,1:M→E}", lanesAt(rows.get(1).node()));
		NodeGraph single = graph(MERGE);
		// This metric gives every node index 0 and no separation, so all rows land in column 0.
		// The two lanes at row 1 come out in the opposite order from GitPathMetric.
		rows = commitLayout(single, new PathMetric() {
			public int indexOf(Object nodeId) {
				return 0;
			}

			public int separation(Object x, Object y) {
				return 0;
			}
		});
		assertEquals("[0, 0, 0, 0, 0, 0]", columns(rows).toString());
		assertEquals("{0:M→E,1:M→C}", lanesAt(rows.get(1).node()));
	}

	@Test
	void graphLayouterRejectsAParentListedAboveItsChild() {
		// A appears twice with different parents, and neither parent has a line of its own;
		// GraphLayouter must throw LayoutException instead of producing rows.
		assertThrows(LayoutException.class, () -> graphLayout(graph("A/B A/C"), PLAIN));
	}

	@Test
	void randomHistoriesGiveValidLayouts() {
		// The fixed seed 4 makes the 500 histories the same on every run, so any failure
		// reproduces.
		Random random = new Random(4);
		for (int run = 0; run < 500; run++) {
			List<String> history = randomHistory(random);
			// Even runs use the plain options and odd runs use options that hide edges.
			LayoutOptions options = run % 2 == 0 ? PLAIN : new LayoutOptions(2, 5, Integer.MAX_VALUE, false, false);
			assertValid(graphLayout(new NodeGraph(history), options));
			assertValidOnMetric(new NodeGraph(history));
		}
	}

	@Test
	void bothLayoutsRunOnARealRepository(@TempDir Path dir) throws Exception {
		assertEquals(0, new ProcessBuilder("git", "init", "-q", dir.toString()).start().waitFor());
		Process importer = new ProcessBuilder("git", "fast-import", "--quiet").directory(dir.toFile()).start();
		try (OutputStream in = importer.getOutputStream()) {
			for (int mark = 1; mark <= 300; mark++) {
				// Marks 1 to 300 go round-robin to branches b0 to b3 with rising commit times.
				// Each commit after the fourth takes as first parent the commit four marks back.
				String commit = "commit refs/heads/b" + mark % 4 + "\nmark :" + mark + "\ncommitter T <t@example.org> " + (1_700_000_000 + mark) + " +0000\ndata 0\n";
				if (mark > 4) {
					commit += "from :" + (mark - 4) + "\n";
				}
				if (mark > 4 && mark % 9 == 0) {
					// Every multiple of 9 is divisible by 3, so mark % 3 is 0 and this merges the
					// previous mark; for example, 9 merges 8.
					commit += "merge :" + (mark - 1 - mark % 3) + "\n";
				}
				in.write(commit.getBytes(StandardCharsets.UTF_8));
			}
		}
		assertEquals(0, importer.waitFor());
		List<LineEntry> rows = graphLayout(NodeGraph.read(dir), PLAIN);
		// All 300 imported commits must come back as rows.
		assertEquals(300, rows.size());
		assertValid(rows);
		assertValid(graphLayout(NodeGraph.read(dir), new LayoutOptions(3, 20, Integer.MAX_VALUE, false, false)));
		assertValidOnMetric(NodeGraph.read(dir));
	}

	private static NodeGraph graph(String history) {
		return new NodeGraph(List.of(history.split("/")));
	}

	private static List<String> randomHistory(Random random) {
		// Each history has 2 to 41 nodes, named c0 onward in list order.
		int n = 2 + random.nextInt(40);
		List<String> lines = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			Set<String> parents = new LinkedHashSet<>();
			// The last node, and about one in ten of the others, has no parents. The rest have 1
			// parent, plus one more when nextInt(4) is 3 and one more when nextInt(8) is 7, giving
			// 1 to 3 parents.
			int count = i == n - 1 || random.nextInt(10) == 0 ? 0 : 1 + random.nextInt(4) / 3 + random.nextInt(8) / 7;
			for (int k = 0; k < count; k++) {
				// About one parent in 15 is u0 or u1, names with no line of their own. The others
				// are later nodes, up to 2 or up to 20 ahead, clamped to the last node, so every c
				// parent comes after its child. The set drops duplicate parents.
				parents.add(random.nextInt(15) == 0 ? "u" + random.nextInt(2) : "c" + (i + 1 + random.nextInt(Math.min(n - 1 - i, random.nextBoolean() ? 2 : 20))));
			}
			// trim removes the trailing space left when a node has no parents.
			lines.add(("c" + i + " " + String.join(" ", parents)).trim());
		}
		return lines;
	}

	private static List<LineEntry> graphLayout(NodeGraph graph, LayoutOptions options) {
		LayoutModel model = new LayoutModel(graph);
		// Passing null as the listener means no events are reported.
		new GraphLayouter(graph, options, new NodeLabels(graph), null).layout(model);
		return model.lines();
	}

	private static List<LineEntry> commitLayout(NodeGraph graph, PathMetric metric) {
		// CommitGraphLayout assigns columns on rows taken from a fresh LayoutModel, whereas
		// GraphLayouter fills the model itself.
		List<LineEntry> rows = new LayoutModel(graph).lines();
		new CommitGraphLayout(graph, metric).layout(rows);
		return rows;
	}

	private static void assertValidOnMetric(NodeGraph graph) {
		GitPathMetric metric = new GitPathMetric(graph);
		List<LineEntry> rows = commitLayout(graph, metric);
		assertValid(rows);
		// Each row's column must equal the metric's index of its node, taken in graph id order.
		assertEquals(graph.ids().stream().map(metric::indexOf).toList(), columns(rows));
	}

	private static List<Integer> columns(List<LineEntry> rows) {
		return rows.stream().map(e -> e.node().column()).toList();
	}

	private static Connector connector(RowNode row, String source) {
		// Throws if the row has no active connector from that source.
		return row.activeConnectors().stream().filter(c -> c.sourceKey().equals(source)).findFirst().orElseThrow();
	}

	/**
	 * The lanes at the row by column: connectors that reached it and do not end before it; fails on two in one column.
	 */
	private static String lanesAt(RowNode row) {
		Map<Integer, Connector> lanes = new TreeMap<>();
		for (Connector c : row.activeConnectors()) {
			// A lane maps rows to columns, and floorEntry gives the column in force at this row;
			// connectors whose lane starts after this row are skipped.
			Map.Entry<Integer, Integer> at = c.lane.floorEntry(row.row());
			// A lane whose end point is at this row or earlier no longer counts here.
			if (at != null && (c.endPoint == null || c.endPoint.row() > row.row())) {
				assertNull(lanes.put(at.getValue(), c), "two lanes in one column at row " + row.row());
				assertEquals(c.target() == row, at.getValue() == row.column(), "a lane to the node must be at its column, others not");
			}
		}
		return lanes.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue().sourceKey() + "→" + e.getValue().targetKey())
				.collect(Collectors.joining(",", "{", "}"));
	}

	private static void assertValid(List<LineEntry> rows) {
		for (LineEntry entry : rows) {
			RowNode row = entry.node();
			assertTrue(row.column() >= 0);
			lanesAt(row);
			for (Connector join : row.activeConnectors()) {
				Connector.Point start = join.startPoint;
				if (start != null) {
					Map.Entry<Integer, Integer> at = join.lane.floorEntry(start.row());
					// A join with no lane yet at its start row must start at its source node's
					// column.
					assertEquals(at != null ? at.getValue() : join.source().column(), start.column(), "join starts where its lane was");
				}
				if (join.endPoint != null) {
					assertTrue(join.endPoint.row() >= row.row(), "an ended lane stays in the row");
				}
				if (join.endPoint != null && join.endPoint.row() == row.row()) {
					// A join that ends in this row must land on the column of its linked
					// connector's lane at this row.
					assertEquals(join.endPoint.column(), join.linked.lane.floorEntry(row.row()).getValue(), "join ends on its lane");
				}
			}
		}
	}
}

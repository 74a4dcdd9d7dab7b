/*
 * Tests how CompareBlockBuilder turns line ranges of a text diff into compare blocks and
 * inner-line token changes. It goes both through the static compare call and through a background
 * build on a ComparisonSession that hands its result to a sink. A SimpleLineRange is read here as
 * left start, left end, right start, right end, with inclusive ends, so an end one below its start
 * means that side has no lines. Token columns are shown as start-end, so "4-5" is the single
 * changed character at column 4 of "x = 1;" against "x = 2;".
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class CompareBlockBuilderTest {

	/**
	 * A cancellation check that does nothing, so compare always runs to the end.
	 */
	private static final CancellationCheck NEVER = step -> {
	};

	static CompareSettings settings(boolean split) {
		// The boolean is the first BlockMergeOptions flag. The leading-line test passes true here
		// and false to compare, and gets the same blocks that assertTokenSplit gets with the flags
		// the other way round.
		return new CompareSettings(new BlockMergeOptions(split, false), IgnoreMode.None);
	}

	private static TextLines lines(String... lines) {
		return new TextLines(List.of(lines));
	}

	@Test
	void changedTokenIsTheOnlyInnerLineChange() throws CancelledException {
		final DiffInput result = CompareBlockBuilder.compare(lines("x = 1;"), lines("x = 2;"), IgnoreMode.None, IgnoreMode.None,
				List.of(new SimpleLineRange(0, 0, 0, 0)), settings(false), true, NEVER);

		assertEquals(List.of(new SimpleLineRange(0, 0, 0, 0)), result.ranges());
		final InnerLineChange change = result.innerLineChanges().changes().getFirst();
		assertEquals(1, result.innerLineChanges().changes().size());
		assertEquals(List.of("4-5"), columns(change.score().getLeftTokens()[0]));
		assertEquals(List.of("4-5"), columns(change.score().getRightTokens()[0]));
	}

	@Test
	void leadingAddedLineBecomesABlockOfItsOwn() throws CancelledException {
		final DiffInput result = CompareBlockBuilder.compare(lines("x = 1;"), lines("// added", "x = 2;"), IgnoreMode.None,
				IgnoreMode.None, List.of(new SimpleLineRange(0, 0, 0, 1)), settings(true), false, NEVER);

		assertEquals(List.of(new SimpleLineRange(0, -1, 0, 0), new SimpleLineRange(0, 0, 1, 1)), result.ranges());
		final InnerLineChange change = result.innerLineChanges().changes().getFirst();
		// The inner change starts at the first lines of the paired block: left 0 and right 1.
		assertEquals(List.of(0, 1), List.of(change.leftStart(), change.rightStart()));
		assertEquals(List.of("4-5"), columns(change.score().getRightTokens()[0]));
	}

	@Test
	void tokenSplitDropsUnchangedLinesAndGivesWholeAddedLinesBlocksOfTheirOwn() throws CancelledException {
		assertTokenSplit(List.of("x = 1;"), List.of("// added", "x = 2;"), new SimpleLineRange(0, 0, 0, 1),
				List.of(new SimpleLineRange(0, -1, 0, 0), new SimpleLineRange(0, 0, 1, 1)), "0,1 [[4-5]] [[4-5]]");
		assertTokenSplit(List.of("a = 1;", "same", "b = 1;"), List.of("a = 2;", "same", "b = 2;"), new SimpleLineRange(0, 2, 0, 2),
				List.of(new SimpleLineRange(0, 0, 0, 0), new SimpleLineRange(2, 2, 2, 2)), "0,0 [[4-5]] [[4-5]]", "2,2 [[4-5]] [[4-5]]");
		assertTokenSplit(List.of("x = 1;", ""), List.of("x = 2;", "", "// added"), new SimpleLineRange(0, 1, 0, 2),
				List.of(new SimpleLineRange(0, 0, 0, 0), new SimpleLineRange(2, 1, 2, 2)), "0,0 [[4-5]] [[4-5]]");
	}

	@Test
	void oneSidedRangePassesAndIgnoredChangeIsDropped() throws CancelledException {
		final SimpleLineRange added = new SimpleLineRange(0, -1, 0, 0);
		// With whitespace ignored, "a  =  b" equals "a = b", so the block pairing them is dropped
		// and only the pure insertion survives, with no inner changes.
		final DiffInput result = CompareBlockBuilder.compare(lines("a  =  b", "c"), lines("new", "a = b", "c"), IgnoreMode.Whitespace,
				List.of(added, new SimpleLineRange(0, 0, 1, 1)), Set.of(), settings(false), false, true, NEVER);

		assertEquals(List.of(added), result.ranges());
		assertTrue(result.innerLineChanges().changes().isEmpty());
	}

	@ParameterizedTest
	@ValueSource(booleans = {false, true})
	void backgroundBuildHandsBlocksAndChangesToTheSinkOnce(boolean recompute) {
		final ComparisonSession session = session(List.of("a", "b"), List.of("a", "c"));
		if (!recompute) {
			session.setBlocks(List.of(new SimpleLineRange(1, 1, 1, 1)), false);
		}
		final List<List> received = new ArrayList<>();
		// The sink records the blocks and the number of inner changes, and exactly one call is
		// expected.
		new CompareBlockBuilder((blocks, extra, changes, builder) -> received.add(List.of(blocks, changes.changes().size())),
				session, recompute, settings(false)).build(() -> false);

		assertEquals(List.of(List.of(List.of(new SimpleLineRange(1, 1, 1, 1)), 1)), received);
	}

	@Test
	void cancelledOrDisposedBuildReportsNothing() {
		final ComparisonSession session = session(List.of("a"), List.of("b"));
		final List<Object> received = new ArrayList<>();
		final BlockResultSink sink = (blocks, extra, changes, builder) -> received.add(blocks);
		// The cancellation supplier returns true, so the build stops without calling the sink.
		new CompareBlockBuilder(sink, session, true, settings(false)).build(() -> true);
		final CompareDocument left = new CompareDocument();
		final ComparisonSession disposed = new ComparisonSession(left, new CompareDocument());
		// Disposing one document of the session must also keep the build from reporting anything.
		left.dispose();
		new CompareBlockBuilder(sink, disposed, true, settings(false)).build(() -> false);

		assertTrue(received.isEmpty());
	}

	private static ComparisonSession session(List<String> left, List<String> right) {
		final ComparisonSession session = new ComparisonSession(new CompareDocument(), new CompareDocument());
		session.update(left, right, false, null, null, IgnoreMode.None);
		return session;
	}

	/** Compares with split tokens directly and through the background build, which must give the same. */
	private static void assertTokenSplit(List<String> left, List<String> right, LineRange range, List<LineRange> blocks,
			String... changes) throws CancelledException {
		final DiffInput result = CompareBlockBuilder.compare(new TextLines(left), new TextLines(right), IgnoreMode.None,
				IgnoreMode.None, List.of(range), settings(false), true, NEVER);
		final ComparisonSession session = session(left, right);
		session.setBlocks(List.of(range), false);
		final List<List<?>> received = new ArrayList<>();
		// Passing false means no recompute, so the background build works from the range set just
		// before.
		new CompareBlockBuilder((ranges, extra, found, builder) -> received.add(List.of(ranges, describe(found))), session,
				false, settings(false)).build(() -> false);

		final List<?> expected = List.of(blocks, List.of(changes));
		assertEquals(expected, List.of(result.ranges(), describe(result.innerLineChanges())));
		assertEquals(List.of(expected), received);
	}

	private static List<String> describe(InnerLineChanges changes) {
		// Formats each change as "leftStart,rightStart [left token columns per line] [right token
		// columns per line]", for example "0,0 [[4-5]] [[4-5]]".
		return changes.changes().stream().map(change -> change.leftStart() + "," + change.rightStart() + " "
				+ Arrays.stream(change.score().getLeftTokens()).map(CompareBlockBuilderTest::columns).toList() + " "
				+ Arrays.stream(change.score().getRightTokens()).map(CompareBlockBuilderTest::columns).toList()).toList();
	}

	private static List<String> columns(List<TokenRange> ranges) {
		return ranges.stream().map(range -> range.getStart() + "-" + range.getEnd()).toList();
	}
}

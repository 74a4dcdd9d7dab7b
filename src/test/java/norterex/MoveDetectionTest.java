/*
 * Tests move detection between two texts, driven by diffs built from generated lines. The `detect`
 * and `diffInput` helpers run a block diff and the compare-block builder, then pass the result to
 * `AsyncMoveAnalyzer.analyze`, which reports moves at once for a single diff. One test instead
 * feeds a related diff through `onChanged` and waits for the refined analysis on the delivery
 * queue. The last test builds two linked blocks by hand and checks that `MoveFilter` drops a
 * near-copy as an edit.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MoveDetectionTest {

	/**
	 * A cancellation check whose body is empty, so every step the code reports runs to the end.
	 */
	private static final CancellationCheck NEVER = step -> {
	};

	/**
	 * `detect` and the related-diff test set the initial wait as a system property, which stays
	 * set for the whole JVM, so it is cleared after each test.
	 */
	@AfterEach
	void clear() {
		System.clearProperty("changes.moveDetection.initialWaitMillis");
	}

	@Test
	void functionMovedDownIsOneMove() throws CancelledException {
		final List<String> function = lines("\tresult%d += weigh(item%d, factor);", 10, 20);
		final List<String> left = concat(lines("value%d = compute(%d, offset);", 0, 10), function, lines("value%d = compute(%d, offset);", 20, 60));
		// The right text keeps left 0..9, then left 20..49 (30 lines), then the function and then
		// left 50..59. The function therefore lands at 10 + 30 = 40..49.
		final List<String> right = concat(left.subList(0, 10), left.subList(20, 50), function, left.subList(50, 60));

		final List<MoveMatch> moves = detect(left, right);

		assertEquals(1, moves.size());
		assertEquals(List.of(10, 20, 40, 50), bounds(moves.getFirst()));
		assertEquals(BlockRelation.PRIMARY_PRIMARY, moves.getFirst().relation());
	}

	@Test
	void functionInsideALargerAdditionIsASubBlockMove() throws CancelledException {
		// The left text is the function at 0..9 followed by `rest` at 10..29. The right text is
		// `rest` (20 lines), one log line, the function and another log line, so the function sits
		// at 21..30 inside a 22-line addition.
		final List<String> function = lines("\tresult%d += weigh(item%d, factor);", 0, 10);
		final List<String> rest = lines("value%d = compute(%d, offset);", 10, 30);
		final List<String> right = concat(rest, List.of("log(first);"), function, List.of("log(last);"));

		final List<MoveMatch> moves = detect(concat(function, rest), right);

		assertEquals(1, moves.size());
		assertEquals(List.of(0, 10, 21, 31), bounds(moves.getFirst()));
	}

	@Test
	void relatedDiffRefinesTheMovesAfterTheFlush() throws Exception {
		// The poll below waits at most 20 seconds for the delivered analysis.
		System.setProperty("changes.moveDetection.initialWaitMillis", "20000");
		final List<String> function = lines("\tresult%d += weigh(item%d, factor);", 0, 10);
		final List<String> rest = lines("value%d = compute(%d, offset);", 10, 20);
		final DiffInput related = diffInput(concat(function, rest), rest);
		final TokenSource source = new TokenSource() {
			public DiffInput tokens() {
				return related;
			}

			public String describe(TextSide textSide) {
				return "Other.java";
			}
		};
		final BlockingQueue<Object> delivered = new LinkedBlockingQueue<>();
		final AsyncMoveAnalyzer analyzer = new AsyncMoveAnalyzer(delivered::add);

		assertTrue(analyzer.analyze("diff", diffInput(rest, concat(rest, function)), NEVER).moves().isEmpty());
		analyzer.cancelFor("diff");
		// Once the primary diff is cancelled and the related source is announced, the refined
		// result arrives through the callback instead of the return value.
		analyzer.onChanged("diff", List.of(source), NEVER);

		final MoveMatch move = ((MoveAnalysis) delivered.poll(20, TimeUnit.SECONDS)).moves().getFirst();
		// The move's left side is the related diff's own left text, the same instance, not a copy.
		assertSame(related.left().text, move.left().lines());
		assertEquals(List.of(0, 10, 10, 20), bounds(move));
		assertEquals(BlockRelation.RELATED_PRIMARY, move.relation());
		// Only one analysis may be delivered; a second within 100 ms fails the test.
		assertNull(delivered.poll(100, TimeUnit.MILLISECONDS));
	}

	@Test
	void noDetectionFindsNothing() throws CancelledException {
		// The `none` analyzer hands back the shared `EMPTY` instance, whatever the texts.
		assertSame(MoveAnalysis.EMPTY, MoveAnalyzer.none.analyze("diff", diffInput(List.of("a"), List.of("b")), NEVER));
	}

	@Test
	void similarModifiedBlockIsAnEditNotAMove() throws CancelledException {
		// Builds ten lines of ten tokens each, where line i reads "wi1 wi2 ... wi0", so the two
		// sides share most of their tokens.
		final TokenizedText left = TokenizedText.create(new TextLines(lines("w%d1 w%d2 w%d3 w%d4 w%d5 w%d6 w%d7 w%d8 w%d9 w%d0", 0, 10)), IgnoreMode.Whitespace);
		// The right side keeps only the first lines of the left side, so the added block is a
		// shortened copy of the removed one.
		final TokenizedText right = left.subRange(0, 8);
		final SimpleLineRange range = new SimpleLineRange(0, 9, 0, 7);
		final BlockMatcher removed = BlockMatcher.create(left, 0, 9, range, MoveType.REMOVED, MatchScope.ALL);
		final BlockMatcher added = BlockMatcher.create(right, 0, 7, range, MoveType.ADDED, MatchScope.ALL);
		// `link` pairs the removed block with the added one using the default weights before the
		// filter sees them.
		BlockMatcher.link(List.of(removed), List.of(added), BlockMatcher.defaultWeights());
		final MoveResult result = new MoveResult(List.of(), List.of(), MoveLineSet.ofLeft(List.of()), MoveLineSet.ofRight(List.of()),
				List.of(new MovePair(removed, added)));

		// Because the blocks are so alike, the filter treats the pair as a modified block rather
		// than a move. Both its line set and its pair list come back empty.
		final MoveResult filtered = new MoveFilter(BlockRelation.PRIMARY_PRIMARY, MoveAnalyzer.createSettings(BlockRelation.PRIMARY_PRIMARY))
				.filter(result, NEVER);

		assertTrue(filtered.leftLines().isEmpty());
		assertTrue(filtered.pairs().isEmpty());
	}

	/**
	 * Runs a full synchronous analysis under the identity "diff" and returns its moves, after
	 * checking that the identity is carried through.
	 */
	private static List<MoveMatch> detect(List<String> left, List<String> right) throws CancelledException {
		System.setProperty("changes.moveDetection.initialWaitMillis", "20000");
		final List<Object> delivered = new ArrayList<>();
		final AsyncMoveAnalyzer analyzer = new AsyncMoveAnalyzer(delivered::add);
		final MoveAnalysis analysis = analyzer.analyze("diff", diffInput(left, right), NEVER);
		assertEquals("diff", analysis.identity());
		return analysis.moves();
	}

	/**
	 * Builds the diff input in two steps: `BlockDiffer` finds the changed line ranges without
	 * ignoring whitespace, then `CompareBlockBuilder` turns them into the input that the analyzers
	 * read.
	 */
	private static DiffInput diffInput(List<String> left, List<String> right) throws CancelledException {
		final TextPair texts = new TextPair(new TextLines(left), new TextLines(right));
		final List<LineRange> blocks = new BlockDiffer(texts, IgnoreMode.None, NEVER, false).computeBlocks();
		return CompareBlockBuilder.compare(texts.getLeft(), texts.getRight(), IgnoreMode.None, IgnoreMode.None, blocks,
				CompareBlockBuilderTest.settings(false), true, NEVER);
	}

	/**
	 * Flattens a move into [left start, left end, right start, right end], with both ends
	 * exclusive.
	 */
	private static List<Integer> bounds(MoveMatch move) {
		return List.of(move.left().start(), move.left().endExcl(), move.right().start(), move.right().endExcl());
	}

	/**
	 * Uses `replace` rather than `String.format`, so a format with several `%d` fills each with
	 * the same index: lines("a%d", 2, 4) gives ["a2", "a3"].
	 */
	private static List<String> lines(String format, int from, int to) {
		return IntStream.range(from, to).mapToObj(i -> format.replace("%d", String.valueOf(i))).toList();
	}

	@SafeVarargs
	private static List<String> concat(List<String>... parts) {
		// Joins the lists in argument order into one unmodifiable list.
		return Stream.of(parts).flatMap(List::stream).toList();
	}
}

package norterex;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The tokens {@code start} to {@code end} (exclusive) of one side of a diff, as a candidate for a move.
 */
final class BlockMatcher {

	@NotNull
	final Side side;
	/** The lines of the block; a sub-block has a span of its own. */
	@NotNull
	final LineSpan span;
	@NotNull
	final MatchScope origin;
	final int start;
	final int end;

	private BlockMatcher(@NotNull Side side, @NotNull LineSpan span, @NotNull MatchScope origin, int start, int end) {
		this.side = side;
		this.span = span;
		this.origin = origin;
		this.start = start;
		this.end = end;
	}

	/** The block of the lines {@code firstLine} to {@code lastLine} of {@code range}'s side {@code type}. */
	@NotNull
	static BlockMatcher create(@NotNull TokenizedText text, int firstLine, int lastLine, @NotNull LineRange range,
			@NotNull MoveType type, @NotNull MatchScope scope) {
		final Side side = new Side(text, type == MoveType.REMOVED ? TextSide.LEFT : TextSide.RIGHT, scope.isPrimary());
		return new BlockMatcher(side, range, scope, text.lineStarts[firstLine], text.lineStarts[lastLine + 1]);
	}

	/** Gives all blocks the token ids and weights of {@code weights}, so that each can be compared with each. */
	static void link(@NotNull List<BlockMatcher> sides, @NotNull List<BlockMatcher> otherSides, @NotNull MatchWeights weights) {
		// Keyed by identity, so a text shared by several blocks is encoded once and all of them
		// share the same arrays.
		final Map<TokenizedText, int[][]> encoded = new IdentityHashMap<>();
		for (List<BlockMatcher> blocks : List.of(sides, otherSides)) {
			for (BlockMatcher block : blocks) {
				// Row 0 of the encoding holds the token ids, row 1 their weights.
				final int[][] tokens = encoded.computeIfAbsent(block.side.text, weights::encode);
				block.side.weights = weights;
				block.side.tokens = tokens[0];
				block.side.tokenWeights = tokens[1];
			}
		}
	}

	@NotNull
	static MatchWeights defaultWeights() {
		return new MatchWeights();
	}

	/** The tokens {@code start} to {@code end} (exclusive) of this block's side. */
	@NotNull
	BlockMatcher range(int start, int end) {
		final int firstLine = side.text.tokens.get(start).line();
		final int lastLine = side.text.tokens.get(end - 1).line();
		// The span holds lines only on the block's own side; the other side's range (0, -1) is
		// empty.
		final LineSpan span = side.textSide == TextSide.LEFT
				? new SimpleLineRange(firstLine, lastLine, 0, -1)
				: new SimpleLineRange(0, -1, firstLine, lastLine);
		return new BlockMatcher(side, span, origin, start, end);
	}

	/** The tokens {@code relativeStart} to {@code relativeEnd} (exclusive) of this block. */
	@NotNull
	BlockMatcher slice(int relativeStart, int relativeEnd) {
		return range(start + relativeStart, start + relativeEnd);
	}

	/** The block's lines, tokenized. */
	@NotNull
	TokenizedText block() {
		// The span's end line is inclusive, hence the +1.
		return side.text.subRange(span.start(side.textSide), span.end(side.textSide) + 1);
	}

	@NotNull
	BlockSize size() {
		return new BlockSize(getTokenCount(), weight());
	}

	int weight() {
		int weight = 0;
		for (int i = start; i < end; i++) {
			weight += side.tokenWeights[i];
		}
		return weight;
	}

	int getTokenCount() {
		return end - start;
	}

	boolean hasTokens() {
		return end > start;
	}

	@NotNull
	MatchWeights getWeights() {
		return side.weights;
	}

	/** The token ids of the whole side. */
	@NotNull
	int[] getTokens() {
		return side.tokens;
	}

	/** The token weights of the whole side. */
	@NotNull
	int[] getTokenWeights() {
		return side.tokenWeights;
	}

	int getStart() {
		return start;
	}

	int getEnd() {
		return end;
	}

	/** True if the block's token {@code relative} starts a line, or {@code relative} is the block's end. */
	boolean covers(int relative) {
		final int index = start + relative;
		// relative may equal the token count: the block's end is a boundary.
		if (relative < 0 || index > end) {
			return false;
		}
		final List<TokenizedText.Token> tokens = side.text.tokens;
		// The start or end of the whole text is a boundary; otherwise a token is one where its
		// line differs from the token before.
		return index == 0 || index == tokens.size() || tokens.get(index).line() != tokens.get(index - 1).line();
	}

	/** The nearest line boundary at or before {@code relative}. */
	int leftBoundary(int relative) {
		int boundary = relative;
		// Stops at 0 even where the block does not start a line.
		while (boundary > 0 && !covers(boundary)) {
			boundary--;
		}
		return boundary;
	}

	/** The nearest line boundary at or after {@code relative}. */
	int rightBoundary(int relative) {
		int boundary = relative;
		// Stops at the token count, the block's end.
		while (boundary < getTokenCount() && !covers(boundary)) {
			boundary++;
		}
		return boundary;
	}

	/** A tokenized side of a diff, and its token ids once linked. */
	static final class Side {
		@NotNull
		final TokenizedText text;
		@NotNull
		final TextSide textSide;
		private final boolean primary;
		private MatchWeights weights;
		private int[] tokens;
		private int[] tokenWeights;

		private Side(@NotNull TokenizedText text, @NotNull TextSide textSide, boolean primary) {
			this.text = text;
			this.textSide = textSide;
			this.primary = primary;
		}

		@NotNull
		TextLines lines() {
			return text.text;
		}

		boolean isPrimary() {
			return primary;
		}
	}
}

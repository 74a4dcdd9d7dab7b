/*
 * Holds one side's blocks as an unmodifiable list, sorted by where each block's span starts on
 * that side and then by its first token. Each change (plus, without, advance) builds a new set
 * through the constructor, which sorts again. The order therefore holds after every change, and
 * the set it came from is left as it was.
 */
package norterex;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * The blocks of one side not yet matched, in line order.
 */
final class MoveLineSet implements Iterable<BlockMatcher> {

	@NotNull
	private final TextSide side;
	@NotNull
	private final List<BlockMatcher> blocks;

	private MoveLineSet(@NotNull TextSide side, @NotNull Stream<BlockMatcher> blocks) {
		this.side = side;
		// Blocks whose spans start on the same line are ordered by their start token.
		this.blocks = blocks.sorted(Comparator.<BlockMatcher>comparingInt(block -> block.span.start(side))
				.thenComparingInt(block -> block.start)).toList();
	}

	@NotNull
	static MoveLineSet ofLeft(@NotNull List<BlockMatcher> blocks) {
		return new MoveLineSet(TextSide.LEFT, blocks.stream());
	}

	@NotNull
	static MoveLineSet ofRight(@NotNull List<BlockMatcher> blocks) {
		return new MoveLineSet(TextSide.RIGHT, blocks.stream());
	}

	@NotNull
	MoveLineSet plus(@NotNull MoveLineSet other) {
		return plus(other.blocks);
	}

	@NotNull
	MoveLineSet plus(@NotNull List<BlockMatcher> more) {
		return new MoveLineSet(side, Stream.concat(blocks.stream(), more.stream()));
	}

	@NotNull
	MoveLineSet without(@NotNull Set<BlockMatcher> taken) {
		return new MoveLineSet(side, blocks.stream().filter(block -> !taken.contains(block)));
	}

	boolean isEmpty() {
		return blocks.isEmpty();
	}

	/** Compares by the order of iteration. */
	int compare(@NotNull BlockMatcher first, @NotNull BlockMatcher second) {
		// indexOf uses equals and gives -1 for a block that is not in the set, so such a block
		// compares before every member.
		return Integer.compare(blocks.indexOf(first), blocks.indexOf(second));
	}

	/** Keeps of {@code block} only the tokens from {@code endToken} on. */
	@NotNull
	MoveLineSet advance(@NotNull BlockMatcher block, int endToken) {
		final List<BlockMatcher> advanced = new ArrayList<>(blocks);
		// The block is taken out. If tokens remain from endToken up to block.end, that rest is
		// added back as a new block, and the constructor sorts it into place. When endToken is at
		// or past block.end, the block is simply gone.
		advanced.remove(block);
		if (endToken < block.end) {
			advanced.add(block.range(endToken, block.end));
		}
		return new MoveLineSet(side, advanced.stream());
	}

	@NotNull
	@Override
	public Iterator<BlockMatcher> iterator() {
		return blocks.iterator();
	}
}

/*
 * Runs java-diff-utils over the lines of two texts and turns each delta into an inclusive
 * left/right line range. When coalescing is on, it merges ranges separated by at most one
 * unchanged left line. Lines can have all whitespace stripped before comparing. The diff polls the
 * cancellation check at every step, so a cancel surfaces as CancelledException.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import com.github.difflib.DiffUtils;
import com.github.difflib.algorithm.DiffAlgorithmListener;
import com.github.difflib.patch.AbstractDelta;

import org.jetbrains.annotations.NotNull;

/**
 * The line diff of two texts.
 */
final class BlockDiffer {

	/** Blocks at most this many unchanged lines apart are coalesced. */
	private static final int NEARBY_LINES = 1;

	@NotNull
	private final TextPair texts;
	@NotNull
	private final IgnoreMode ignoreMode;
	@NotNull
	private final CancellationCheck cancellation;
	private final boolean coalesce;

	BlockDiffer(@NotNull TextPair texts, @NotNull IgnoreMode ignoreMode, @NotNull CancellationCheck cancellation,
			boolean coalesce) {
		this.texts = texts;
		this.ignoreMode = ignoreMode;
		this.cancellation = cancellation;
		this.coalesce = coalesce;
	}

	@NotNull
	List<LineRange> computeBlocks() throws CancelledException {
		final List<AbstractDelta<String>> deltas;
		try {
			deltas = DiffUtils.diff(comparable(texts.getLeft()), comparable(texts.getRight()), new DiffAlgorithmListener() {
				@Override
				public void diffStart() {
				}

				@Override
				public void diffStep(int value, int max) {
					try {
						cancellation.checkCancelled(value);
					}
					catch (CancelledException ex) {
						// The listener can't throw a checked exception, so the cancel is wrapped
						// here and unwrapped in the catch below.
						throw new DiffException(ex);
					}
				}

				@Override
				public void diffEnd() {
				}
			}).getDeltas();
		}
		catch (DiffException ex) {
			if (ex.getCause() instanceof CancelledException cancelled) {
				throw cancelled;
			}
			throw ex;
		}
		final List<LineRange> blocks = new ArrayList<>();
		for (AbstractDelta<String> delta : deltas) {
			final int leftStart = delta.getSource().getPosition();
			final int rightStart = delta.getTarget().getPosition();
			// The end is start + size - 1, so a pure insertion (source size 0) at left position 4
			// gives the empty left range 4..3.
			LineRange block = new SimpleLineRange(leftStart, leftStart + delta.getSource().size() - 1,
					rightStart, rightStart + delta.getTarget().size() - 1);
			// The gap counts the unchanged left lines between blocks: a previous left end of 5 and
			// a new left start of 7 give 7 - 5 - 1 = 1, within NEARBY_LINES, so the two blocks
			// merge.
			if (coalesce && !blocks.isEmpty() && block.getLeftStart() - blocks.getLast().getLeftEnd() - 1 <= NEARBY_LINES) {
				final LineRange previous = blocks.removeLast();
				block = new SimpleLineRange(previous.getLeftStart(), block.getLeftEnd(), previous.getRightStart(), block.getRightEnd());
			}
			blocks.add(block);
		}
		return blocks;
	}

	@NotNull
	private List<String> comparable(@NotNull TextLines text) {
		// Every mode other than None removes all whitespace runs, so "a b" and "ab" compare equal.
		return ignoreMode == IgnoreMode.None ? text.lines()
				: text.lines().stream().map(line -> line.replaceAll("\\s+", "")).toList();
	}
}

package norterex;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the point of a token grid that is nearest to a start point, by the number of tokens an alignment
 * between the two leaves unmatched, and that a filter accepts.
 */
final class SubSearch {

	/** Searches the rectangle from {@code start} down to {@code goal}. */
	@Nullable
	Hit search(@NotNull TokenPairing pairing, @NotNull GridPoint start, @NotNull GridPoint goal, @NotNull PointFilter filter,
			@NotNull SearchPolicy policy) throws SearchAbort {
		// Sizes are start minus goal, so a goal beyond start in either axis gives a negative size
		// and no hit.
		return nearest(pairing, start, start.x() - goal.x(), start.y() - goal.y(), -1, filter, policy);
	}

	/** Searches the rectangle from {@code start} up to {@code goal}. */
	@Nullable
	Hit searchBackward(@NotNull TokenPairing pairing, @NotNull GridPoint start, @NotNull GridPoint goal,
			@NotNull PointFilter filter, @NotNull SearchPolicy policy) throws SearchAbort {
		return nearest(pairing, start, goal.x() - start.x(), goal.y() - start.y(), 1, filter, policy);
	}

	// A breadth-first search in which a step over two equal tokens costs nothing and a step over one token costs one.
	@Nullable
	private static Hit nearest(@NotNull TokenPairing pairing, @NotNull GridPoint start, int width, int height, int direction,
			@NotNull PointFilter filter, @NotNull SearchPolicy policy) throws SearchAbort {
		if (width < 0 || height < 0) {
			return null;
		}
		// One cell per offset, width + 1 cells a row; e.g. width 2, height 1 gives 6 cells.
		final int[] costs = new int[(width + 1) * (height + 1)];
		Arrays.fill(costs, Integer.MAX_VALUE);
		final Deque<Integer> queue = new ArrayDeque<>();
		costs[0] = 0;
		queue.add(0);
		final boolean[] done = new boolean[costs.length];
		// 0-1 BFS: free steps go to the front, so cells leave in cost order and the first accepted
		// point is the nearest.
		while (!queue.isEmpty()) {
			final int cell = queue.poll();
			// A cell is queued again when its cost drops; only its first, cheapest removal counts.
			if (done[cell]) {
				continue;
			}
			done[cell] = true;
			// Called once per settled cell, so a long search can stop with SearchAbort.
			policy.poll();
			final int dx = cell % (width + 1);
			final int dy = cell / (width + 1);
			final int x = start.x() + direction * dx;
			final int y = start.y() + direction * dy;
			if (filter.test(x, y)) {
				return new Hit(x, y);
			}
			// Moving toward lower coordinates, the tokens crossed lie at x - 1 and y - 1.
			if (dx < width && dy < height && pairing.matches(direction < 0 ? x - 1 : x, direction < 0 ? y - 1 : y)) {
				// One row and one column on: the diagonal neighbour.
				step(queue, costs, cell + width + 2, costs[cell], true);
			}
			if (dx < width) {
				step(queue, costs, cell + 1, costs[cell] + 1, false);
			}
			if (dy < height) {
				step(queue, costs, cell + width + 1, costs[cell] + 1, false);
			}
		}
		return null;
	}

	private static void step(@NotNull Deque<Integer> queue, @NotNull int[] costs, int cell, int cost, boolean free) {
		if (cost < costs[cell]) {
			costs[cell] = cost;
			if (free) {
				queue.addFirst(cell);
			}
			else {
				queue.addLast(cell);
			}
		}
	}
}

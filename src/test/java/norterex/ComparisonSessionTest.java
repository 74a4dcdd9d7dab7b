/*
 * Checks ComparisonSession.update and listener forwarding on two CompareDocuments. Updating one
 * side fills it with line origins linked to the peer side. A null side stays at a single empty
 * line with no content until a later update supplies a list, even an empty one.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ComparisonSessionTest {

	@Test
	void updateFillsBothSidesWithLinkedOrigins() {
		final CompareDocument left = new CompareDocument();
		final CompareDocument right = new CompareDocument();
		final ComparisonSession session = new ComparisonSession(left, right);
		final List<Integer> notified = new ArrayList<>();
		session.setListener((first, second, third) -> notified.addAll(List.of(first, second, third)));

		// Only the left text is given here; update returns true for this call and false for the
		// later right-only call.
		assertTrue(session.update(List.of("a", "b"), null, true, null, null, IgnoreMode.None));
		assertEquals(List.of("a", "b"), session.getLeft().getText().lines());
		assertEquals(2, left.getOrigins().size());
		// Each origin's side is linked to the other document's side as its peer.
		assertSame(right.getOrigins().getFirst().side(), left.getOrigins().getFirst().side().getPeer());
		assertEquals(List.of(""), right.getLines());
		assertTrue(left.isContentPresent());
		assertFalse(right.isContentPresent());

		// An empty list still counts as content for the right side.
		assertFalse(session.update(null, List.of(), false, null, null, IgnoreMode.None));
		assertTrue(right.isContentPresent());
		session.notifyListener(1, 2, 3);
		assertEquals(List.of(1, 2, 3), notified);
	}
}

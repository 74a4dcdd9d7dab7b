/*
 * Checks SimilarityScorer against a fixed probability table whose block sizes 4, 8, 16 and 32 map
 * to thresholds from 0.95 down to 0.65. Each compared text is one line of single-letter tokens,
 * made into a removed block and an added block that are linked before scoring.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class SimilarityScorerTest {

	private static final SimilarityScorer SCORER = new SimilarityScorer(ProbabilityTable.of(55, 0,
			new int[] {4, 8, 16, 32}, new double[] {0.95, 0.85, 0.75, 0.65}));

	@Test
	void scoreIsTwiceTheMatchedWeightOverTheTotalWithASizeDependentThreshold() throws CancelledException {
		// Three of four tokens match on each side, so 2 × 3 / (4 + 4) = 0.75, below the 0.95
		// threshold for four tokens.
		final MatchScore small = score("a b c d", "a b c e");
		assertEquals(0.75, small.getScore(), 1e-9);
		assertEquals(0.95, small.getThreshold(), 1e-9);
		assertFalse(small.isSimilar());

		// Forty tokens with one changed give 2 × 39 / 80 = 0.975; forty lies past the table's last
		// size, and the threshold expected there is 0.55.
		final String forty = "a b c d e f g h i j k l m n o p q r s t u v w x y z A B C D E F G H I J K L M N";
		final MatchScore large = score(forty, forty.replace(" x ", " X "));
		assertEquals(0.975, large.getScore(), 1e-9);
		assertEquals(0.55, large.getThreshold(), 1e-9);
		assertTrue(large.isSimilar());
	}

	@Test
	void scoreIsNotComputedWhenTheThresholdIsOutOfReach() throws CancelledException {
		// Only "a" matches among ten tokens, so the score could reach at most 2 × 1 / 20 = 0.1;
		// the scorer returns -1 instead of a score.
		assertEquals(-1, score("a b c d e f g h i j", "a k l m n o p q r s").getScore());
	}

	private static MatchScore score(String left, String right) throws CancelledException {
		final BlockMatcher first = block(left, MoveType.REMOVED);
		final BlockMatcher second = block(right, MoveType.ADDED);
		// Links the two blocks with the default weights before the scorer compares them.
		BlockMatcher.link(List.of(first), List.of(second), BlockMatcher.defaultWeights());
		// The callback ignores each progress step.
		return SCORER.compare(first, second, step -> {
		});
	}

	private static BlockMatcher block(String line, MoveType type) {
		final TokenizedText text = TokenizedText.create(new TextLines(List.of(line)), IgnoreMode.Whitespace);
		return BlockMatcher.create(text, 0, 0, new SimpleLineRange(0, 0, 0, 0), type, MatchScope.ALL);
	}
}

package norterex;

/**
 * The similarity of two blocks and the threshold it has to reach; a negative score was not computed.
 */
final class MatchScore {

	private final double threshold;
	private final double score;

	MatchScore(double threshold, double score) {
		this.threshold = threshold;
		this.score = score;
	}

	double getThreshold() {
		return threshold;
	}

	double getScore() {
		return score;
	}

	boolean isSimilar() {
		return score >= Math.max(0, threshold);
	}
}

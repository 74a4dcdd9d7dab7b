package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The similarity thresholds by block size: up to {@code tokenLimits[i]} tokens, {@code thresholds[i]}; above,
 * the default.
 */
final class ProbabilityTable {

	private final double defaultThreshold;
	private final int minTokenCount;
	@NotNull
	private final int[] tokenLimits;
	@NotNull
	private final double[] thresholds;

	private ProbabilityTable(double defaultThreshold, int minTokenCount, @NotNull int[] tokenLimits, @NotNull double[] thresholds) {
		this.defaultThreshold = defaultThreshold;
		this.minTokenCount = minTokenCount;
		this.tokenLimits = tokenLimits;
		this.thresholds = thresholds;
	}

	/** @param defaultPercent the default threshold in percent */
	@NotNull
	static ProbabilityTable of(int defaultPercent, int minTokenCount, @NotNull int[] tokenLimits, @NotNull double[] thresholds) {
		return new ProbabilityTable(defaultPercent / 100.0, minTokenCount, tokenLimits, thresholds);
	}

	double getDefaultThreshold() {
		return defaultThreshold;
	}

	@NotNull
	int[] getTokenLimits() {
		return tokenLimits;
	}

	@NotNull
	double[] getThresholds() {
		return thresholds;
	}

	int getMinTokenCount() {
		return minTokenCount;
	}
}

/*
 * Scores how alike two token blocks are as a weighted ratio, alongside a threshold taken from a
 * ProbabilityTable. compare picks the threshold from the smaller block's token count and skips
 * blocks below the minimum size; compareBounded uses a threshold supplied by the caller. Scoring
 * maps both blocks' tokens into one shared alphabet and runs an LCS diff, monitored with the
 * overlap the threshold requires. It then turns the weight of A's tokens that are not inside diff
 * ranges into the score. A score of -1 means the pair was not scored or cannot reach the
 * threshold.
 */
package norterex;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

class SimilarityScorer {
  
  private final @NotNull ProbabilityTable settings;
  
  SimilarityScorer(final @NotNull ProbabilityTable settings) {
    this.settings = settings;
  }
  
  /**
   * Returns the threshold paired with the first token limit, in array order, that is at least
   * tokenCount. A count of zero or less, or one above every limit, gets the default. Example: with
   * limits {10, 50} and a count of 30, the result is thresholds[1].
   */
  double thresholdFor(final int tokenCount) {
    if (tokenCount <= 0) {
      return this.settings.getDefaultThreshold();
    }
    final int[] tokenLimits = this.settings.getTokenLimits();
    for (int i = 0; i < tokenLimits.length; i++) {
      if (tokenCount <= tokenLimits[i]) {
        return this.settings.getThresholds()[i];
      }
    }
    return this.settings.getDefaultThreshold();
  }
  
  @NotNull MatchScore compare(final @NotNull BlockMatcher a, final @NotNull BlockMatcher b, final @NotNull CancellationCheck cancelChecker) throws CancelledException {
    final int tokenCount = Math.min(a.getTokenCount(), b.getTokenCount());
    // The threshold depends on the size of the smaller block
    final double threshold = thresholdFor(tokenCount);
    if (tokenCount < this.settings.getMinTokenCount()) {
      // Blocks below the minimum size are not scored
      return new MatchScore(threshold, -1);
    }
    return computeScore(a, b, threshold, cancelChecker);
  }
  
  /**
   * Same scoring as compare, but with the caller's threshold and no minimum-size check.
   */
  @NotNull MatchScore compareBounded(final @NotNull BlockMatcher a, final @NotNull BlockMatcher b, final double threshold, final @NotNull CancellationCheck cancelChecker)
    throws CancelledException {
    return computeScore(a, b, threshold, cancelChecker);
  }
  
  private static @NotNull MatchScore computeScore(final @NotNull BlockMatcher a, final @NotNull BlockMatcher b, final double threshold, final @NotNull CancellationCheck cancelChecker)
    throws CancelledException {
    // A block without tokens scores -1 and still reports the threshold.
    if (!a.hasTokens() || !b.hasTokens()) {
      return new MatchScore(threshold, -1);
    }
    final MatchWeights weights = a.getWeights();
    // Both blocks must share one MatchWeights instance, because a's weights build the single
    // alphabet used for both sequences.
    Check.assertTrue(weights == b.getWeights());
    final double score = alignScore(
        weights,
        a.getTokens(), a.getStart(), a.getEnd(), a.getTokenWeights(),
        b.getTokens(), b.getStart(), b.getEnd(), b.getTokenWeights(),
        threshold,
        cancelChecker
    );
    return new MatchScore(threshold, score);
  }
  
  /*
   * The similarity score is 2 * M / T, where M is the weight of the first block's
   * tokens outside the difference ranges and T is the total weight of both blocks.
   * Returns -1 if the blocks cannot reach the threshold.
   */
  private static double alignScore(
      final @NotNull MatchWeights mapping,
      final @NotNull int[] a, final int a0, final int an, final @NotNull int[] wa,
      final @NotNull int[] b, final int b0, final int bn, final @NotNull int[] wb,
      final double threshold,
      final @NotNull CancellationCheck cancelChecker
  ) throws CancelledException {
    final int na = an - a0;
    final int nb = bn - b0;
    // m is the largest single token weight in either block, and t is the total weight as a long.
    final int m = Math.max(maxIn(wa, a0, an), maxIn(wb, b0, bn));
    final int ma = sumIn(wa, a0, an);
    final long t = ma + (long) sumIn(wb, b0, bn);
    // Each kept token adds at most m to M, and reaching the threshold needs M ≥ threshold·t/2, so
    // at least l tokens must align. Example: t=40, m=2 and threshold 0.6 give l=6.
    final int l = requiredOverlap(t, m, threshold);
    // If the shorter block has fewer tokens than l, the threshold is out of reach, so the diff is
    // skipped.
    if (Math.min(na, nb) < l) {
      return -1;
    }
    final OverlapMonitor overlapMonitor = new OverlapMonitor(l, cancelChecker);
    final SequencePair seq = buildSequences(mapping, a, a0, an, b, b0, bn);
    final SequenceIndex index = new SequenceIndex(seq);
    final LcsOptions options = new LcsOptions(true);
    final List<DiffRange> diffs;
    try {
      diffs = Lcs.computeDiffs(seq, index, options, overlapMonitor);
    } catch (BudgetExceededException ex) {
      return -1;
    } catch (CancelledException ex) {
      cancelChecker.checkCancelled(0);
      return -1;
    }
    // Starts from A's full weight and subtracts the weight of each diff range on A's side; range
    // offsets are relative to a0.
    int mi = ma;
    for (final DiffRange diff : diffs) {
      mi -= rangeSum(wa, a0 + diff.getStart(), a0 + diff.getEnd());
    }
    // With zero total weight the blocks count as identical, which avoids computing 0/0.
    if (t == 0) {
      return 1;
    }
    return (2d * mi) / t;
  }
  
  /**
   * When no token has a positive weight (m is 0), no overlap is required.
   */
  private static int requiredOverlap(final long t, final int m, final double threshold) {
    if (m > 0) {
      return (int) Math.ceil(threshold * t / (2d * m));
    }
    return 0;
  }
  
  @SuppressWarnings("unused")
  private static boolean exceedsLimit(final int ma, final int mb, final int mi, final int l) {
    return l > pairSum(ma, mb, mi);
  }
  
  /**
   * Computed in long so that the sums of weights cannot overflow int.
   */
  private static long pairSum(final int ma, final int mb, final int mi) {
    return (long) ma + mb - 2L * mi;
  }
  
  /**
   * Copies each block's token range and collects the distinct values in first-seen order, A before
   * B. It then swaps every token for its index in one Alphabet built from those values. Example:
   * A=[7,3] and B=[3,9] give the values {7,3,9}.
   */
  private static @NotNull SequencePair buildSequences(
      final @NotNull MatchWeights mapping,
      final @NotNull int[] a, final int a0, final int an,
      final @NotNull int[] b, final int b0, final int bn
  ) {
    final int[] mA = new int[an - a0];
    final int[] mB = new int[bn - b0];
    final Set<Integer> values = new LinkedHashSet<>();
    for (int k = 0; k < mA.length; k++) {
      final int v = a[a0 + k];
      mA[k] = v;
      values.add(v);
    }
    for (int k = 0; k < mB.length; k++) {
      final int v = b[b0 + k];
      mB[k] = v;
      values.add(v);
    }
    final Alphabet alphabet = mapping.createAlphabet(values);
    for (int k = 0; k < mA.length; k++) {
      mA[k] = alphabet.indexOf(mA[k]);
    }
    for (int k = 0; k < mB.length; k++) {
      mB[k] = alphabet.indexOf(mB[k]);
    }
    final int n = alphabet.size();
    return new IntSequences(n, mA, mB);
  }
  
  /**
   * Maximum over the half-open range [a, b). It starts at 0, so an empty range gives 0.
   */
  private static int maxIn(final @NotNull int[] arr, final int a, final int b) {
    int m = 0;
    for (int i = a; i < b; i++) {
      m = Math.max(m, arr[i]);
    }
    return m;
  }
  
  /**
   * Int sum over the half-open range [a, b).
   */
  private static int sumIn(final @NotNull int[] arr, final int a, final int b) {
    int s = 0;
    for (int i = a; i < b; i++) {
      s += arr[i];
    }
    return s;
  }
  
  /**
   * Unlike sumIn, this includes both ends, [a, b], and returns 0 only when a > b.
   */
  private static int rangeSum(final @NotNull int[] arr, final int a, final int b) {
    if (a > b) {
      return 0;
    }
    int s = 0;
    for (int i = a; i <= b; i++) {
      s += arr[i];
    }
    return s;
  }
  
}

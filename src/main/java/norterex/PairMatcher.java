package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

class PairMatcher implements DiffAlgorithm {
  
  private final @NotNull BlockRelation relation;
  private final @NotNull SimilarityScorer scorer;
  
  PairMatcher(final @NotNull BlockRelation blockRelation, final @NotNull DiffSettings diffSettings) {
    this.relation = blockRelation;
    this.scorer = diffSettings.scorer();
  }
  
  public @NotNull MoveResult filter(final @NotNull MoveResult src, final @NotNull CancellationCheck cancelChecker) throws CancelledException {
    final MoveLineSet freeLinesA = src.leftLines();
    final MoveLineSet freeLinesB = src.rightLines();
    
    // Identity-based maps
    final Map<BlockMatcher, List<BlockPair>> scoreMapA = new IdentityHashMap<>();
    final Map<BlockMatcher, List<BlockPair>> scoreMapB = new IdentityHashMap<>();
    final List<BlockPair> scoreList = new ArrayList<>();
    // Stage I
    // Calculate relations between candidates, keeping only the highest-scored
    for (final BlockMatcher blockB : freeLinesB) {
      for (final BlockMatcher blockA : freeLinesA) {
        // Cancellation is polled once per candidate pair, because scoring each pair can be costly.
        cancelChecker.checkCancelled(0);
        if (!relation.isRelated(blockA.origin, blockB.origin)) {
          continue;
        }
        final MatchScore score = this.scorer.compare(blockA, blockB, cancelChecker);
        if (!score.isSimilar()) {
          continue;
        }
        // isConsistent is asked once with true and once with false at the pair's own threshold,
        // and both answers must hold.
        if (DiffAlgorithm.isConsistent(blockA, blockB, true, score.getThreshold(), this.scorer, cancelChecker)
            && DiffAlgorithm.isConsistent(blockA, blockB, false, score.getThreshold(), this.scorer, cancelChecker)) {
          final BlockPair pair = new BlockPair(blockA, blockB, score.getScore());
          // scoreList keeps every pair that passes, not only the best ones; the per-block maps are
          // what filter for the best.
          scoreList.add(pair);
          addCandidate(scoreMapA, blockA, pair);
          addCandidate(scoreMapB, blockB, pair);
        }
      }
    }
    // Checks the order the loops produce: by right block in freeLinesB order, then by left block.
    // Stage II accepts pairs first-come, so this order decides ties.
    assertSorted(scoreList, freeLinesB, freeLinesA);
    // The sets compare blocks by identity, matching the identity maps above.
    final Set<BlockMatcher> takenA = Collections.newSetFromMap(new IdentityHashMap<>());
    final Set<BlockMatcher> takenB = Collections.newSetFromMap(new IdentityHashMap<>());
    final List<BlockPair> pairs = new ArrayList<>();
    // Stage II:
    // Keep only pairs that are the best candidates on both sides.
    for (final BlockPair pair : scoreList) {
      cancelChecker.checkCancelled(0);
      final List<BlockPair> rowPairs = scoreMapA.get(pair.left());
      final List<BlockPair> colPairs = scoreMapB.get(pair.right());
      assertSorted(rowPairs, freeLinesB, freeLinesA);
      assertSorted(colPairs, freeLinesB, freeLinesA);
      // A pair missing from either list was beaten (by more than 1e-07) by another candidate of
      // its left or right block.
      if (!rowPairs.contains(pair) ||
          !colPairs.contains(pair)) {
        continue;
      }
      // Under RELATED_PRIMARY, any tie is dropped. For example, if block A has two equally scored
      // candidates, neither is paired, even when one of them is still free.
      if (this.relation == BlockRelation.RELATED_PRIMARY &&
          (rowPairs.size() != 1 || colPairs.size() != 1)) {
        continue;
      }
      // Among tied pairs, the first one in scoreList order wins; later pairs that reuse a block
      // are skipped.
      if (takenA.contains(pair.left()) || takenB.contains(pair.right())) {
        continue;
      }
      takenA.add(pair.left());
      takenB.add(pair.right());
      pairs.add(pair);
    }
    return src.withPairs(pairs, freeLinesA.without(takenA), freeLinesB.without(takenB));
  }
  
  /**
   * Asserts the ordering for adjacent pairs: right blocks ascend in freeLinesB order, and equal
   * right blocks have non-descending left blocks in freeLinesA order.
   */
  private static void assertSorted(final @NotNull List<BlockPair> pairs, final @NotNull MoveLineSet freeLinesB, final @NotNull MoveLineSet freeLinesA) {
    for (int i = 1; i < pairs.size(); i++) {
      final BlockPair prev = pairs.get(i - 1);
      final BlockPair next = pairs.get(i);
      final int lineCmp = freeLinesB.compare(prev.right(), next.right());
      Check.assertTrue((lineCmp < 0) || (lineCmp == 0 && freeLinesA.compare(prev.left(), next.left()) <= 0));
    }
  }
  
  /**
   * Keeps in each block's list only the pairs tied for its highest score, within 1e-07. For
   * example, scores 0.80 then 0.85 leave just 0.85, a later 0.85000005 joins it, and 0.70 is
   * ignored. Each new score is compared only with the first entry of the list.
   */
  private static void addCandidate(final @NotNull Map<BlockMatcher, List<BlockPair>> scoreMap, final @NotNull BlockMatcher key, final @NotNull BlockPair pair) {
    final List<BlockPair> list = scoreMap.computeIfAbsent(key, (_key) -> new ArrayList<>());
    if (list.isEmpty() || pair.score() > list.getFirst().score() + 1e-07) {
      list.clear();
      list.add(pair);
    } else if (Math.abs(pair.score() - list.getFirst().score()) <= 1e-07) {
      list.add(pair);
    }
  }
  
}

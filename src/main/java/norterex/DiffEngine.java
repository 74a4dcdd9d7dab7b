/*
 * Finds moved sub-blocks between the unmatched left and right lines by repeatedly taking the
 * best-scoring block pair, recording it and advancing both line sets past it. For each related
 * pair of blocks, a RegionMatcher finds a common region. SubSearch then widens that region toward
 * block boundaries, and the token scorer checks every candidate span pair. One WorkBudget is
 * shared by every search in a diff call, so costly block pairs use up effort for later rounds. A
 * SearchAbort from either search is turned into a cancellation check; if that check does not
 * throw, the best result found so far is returned.
 */
package norterex;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A diff algorithm whose block comparisons are filtered by a BlockRelation and whose alignments
 * are limited by a size threshold and scored by a similarity scorer.
 */
class DiffEngine implements DiffAlgorithm {
    /**
     * Settings for the sub-block size thresholds, two for primary pairs and two for related pairs;
     * weightsFor reads their values each time it is called and does not cache them.
     */
    private static final com.syntevo.q.core.prop.IntProp minCountProp = new MinMovedSubBlockTokenCountProp();
    private static final com.syntevo.q.core.prop.IntProp minWeightProp = new MinMovedSubBlockTokenWeightProp();
    private static final com.syntevo.q.core.prop.IntProp relatedCountProp = new RelatedMinCountProp();
    private static final com.syntevo.q.core.prop.IntProp relatedWeightProp = new RelatedMinWeightProp();
    /**
     * Decides which block origins may be compared; pairs it rejects are skipped before any budget
     * is spent.
     */
    @NotNull
    private final BlockRelation relation;
    /**
     * Size limit that both sides of a candidate must meet in canAlign before they are scored.
     */
    @NotNull
    private final BlockSize weights;
    /**
     * Scores candidate alignments and supplies the comparator used when edge tokens are checked in
     * refineAlignment.
     */
    @NotNull
    private final SimilarityScorer tokenMatcher;

    /**
     * Builds the (count, weight) threshold for a relation kind: the moved-sub-block settings for
     * PRIMARY_PRIMARY and the related settings for RELATED_PRIMARY.
     */
    @NotNull
    static BlockSize weightsFor(@NotNull BlockRelation blockRelation) {
        return switch (blockRelation) {
            case PRIMARY_PRIMARY -> new BlockSize(minCountProp.getValue(), minWeightProp.getValue());
            case RELATED_PRIMARY -> new BlockSize(relatedCountProp.getValue(), relatedWeightProp.getValue());
        };
    }

    /**
     * The thresholds come from the settings object, not from weightsFor, so the relation only
     * controls which block pairs are compared.
     */
    DiffEngine(@NotNull BlockRelation blockRelation, @NotNull DiffSettings diffSettings) {
        this.relation = blockRelation;
        this.weights = diffSettings.weights();
        this.tokenMatcher = diffSettings.scorer();
    }

    /**
     * Each round adds at most one BlockPair. The loop stops when either side has no lines left,
     * the budget is exhausted, or a round finds nothing. The lines still unmatched are returned
     * together with the pairs.
     */
    @NotNull
    public MoveResult diff(@NotNull MoveResult moveResult, @NotNull CancellationCheck cancelCheck) throws CancelledException {
        MoveLineSet firstLines = moveResult.leftLines();
        MoveLineSet secondLines = moveResult.rightLines();
        final List<BlockPair> list = new ArrayList<BlockPair>();
        RegionMatcher regionMatcher = new RegionMatcher();
        SubSearch subSearch = new SubSearch();
        // One search policy and one budget are created per call and shared by every round, so
        // effort spent in early rounds limits later ones.
        SearchPolicy searchPolicy = DiffEngine.newSearchPolicy(cancelCheck);
        WorkBudget workBudget = new WorkBudget();
        while (!firstLines.isEmpty() && !secondLines.isEmpty() && !workBudget.exhausted()) {
            SubBlockMatch subBlockMatch = this.matchSequences(firstLines, secondLines, regionMatcher, subSearch, searchPolicy, workBudget, cancelCheck);
            // Null means no related block pair produced a region and alignment that passed every
            // check, so further rounds would find nothing new.
            if (subBlockMatch == null) break;
            list.add(subBlockMatch.pair);
            // Each side advances using the block the match came from and the end of the matched
            // range on that side.
            firstLines = firstLines.advance(subBlockMatch.first, subBlockMatch.pair.left().end);
            secondLines = secondLines.advance(subBlockMatch.second, subBlockMatch.pair.right().end);
        }
        return moveResult.withRemaining(list, firstLines, secondLines);
    }

    /**
     * Tries every unmatched first block against every unmatched second block and keeps the best
     * match by isBetter. It can return early when the budget runs out or a search aborts, and the
     * result may be null.
     */
    @Nullable
    private SubBlockMatch matchSequences(@NotNull MoveLineSet unmatchedFirst, @NotNull MoveLineSet unmatchedSecond,
                                       @NotNull RegionMatcher regionMatcher, @NotNull SubSearch subSearch,
                                       @NotNull SearchPolicy searchPolicy, @NotNull WorkBudget workBudget,
                                       @NotNull CancellationCheck cancelCheck) throws CancelledException {
        SubBlockMatch bestSequenceMatch = null;
        for (BlockMatcher firstBlock : unmatchedFirst) {
            cancelCheck.checkCancelled(0);
            for (BlockMatcher secondBlock : unmatchedSecond) {
                cancelCheck.checkCancelled(0);
                if (!this.relation.isRelated(firstBlock.origin, secondBlock.origin)) continue;
                long productWeight = DiffEngine.productWeight(firstBlock.weight(), secondBlock.weight());
                // Pairs whose cost is above one hundred million are skipped without using budget.
                // For example, weights 9999 and 9999 cost 10000 * 10000, exactly the limit, and
                // are tried; 10000 and 9999 cost 10001 * 10000 and are skipped.
                if (productWeight > 100_000_000) continue;
                // A refused charge ends the whole scan, not just this pair; the best match so far,
                // possibly null, is returned.
                if (!workBudget.tryConsume(productWeight)) {
                    return bestSequenceMatch;
                }
                TokenPairing pairing = new TokenPairing(firstBlock, secondBlock);
                Region region;
                try {
                    region = regionMatcher.find(pairing, searchPolicy);
                } catch (SearchAbort searchAbort) {
                    // Throws if cancellation was requested; otherwise the abort only ends the scan
                    // early.
                    cancelCheck.checkCancelled(0);
                    return bestSequenceMatch;
                }
                // Regions shorter than six positions on either side, or lighter than weight 18,
                // are too small to count as moves.
                if (region == null || !DiffEngine.isLongEnough(region)) {
                    continue;
                }
                SubBlockMatch regionMatch = this.matchRegion(firstBlock, secondBlock, pairing, region, subSearch, searchPolicy, workBudget, cancelCheck);
                if (regionMatch != null && DiffEngine.isBetter(regionMatch, bestSequenceMatch)) {
                    bestSequenceMatch = regionMatch;
                }
                // The budget is checked after each candidate, so a pair that used up the rest of
                // it still has its result considered before returning.
                if (!workBudget.exhausted()) continue;
                return bestSequenceMatch;
            }
        }
        return bestSequenceMatch;
    }

    @Nullable
    private SubBlockMatch matchRegion(@NotNull BlockMatcher firstBlock, @NotNull BlockMatcher secondBlock,
                                    @NotNull TokenPairing pairing, @NotNull Region region,
                                    @NotNull SubSearch subSearch, @NotNull SearchPolicy searchPolicy,
                                    @NotNull WorkBudget workBudget, @NotNull CancellationCheck cancelCheck) throws CancelledException {
        // Extends the region to possible start and end corners, builds every span pair that
        // encloses the region, and aligns each one. The alignment with the largest weight wins.
        SubBlockMatch bestRegionMatch = null;
        GridPoint regionMinimum = new GridPoint(region.firstSpan().start(), region.secondSpan().start());
        GridPoint regionMaximum = new GridPoint(region.firstSpan().end(), region.secondSpan().end());
        // Either set may be empty when the boundary searches find nothing or cannot be paid for;
        // no span pairs are then built and the result is null.
        Set<GridPoint> minimums = DiffEngine.collectStartPoints(firstBlock, secondBlock, pairing, regionMinimum, subSearch, searchPolicy, workBudget, cancelCheck);
        Set<GridPoint> maximums = DiffEngine.collectEndPoints(firstBlock, secondBlock, pairing, regionMaximum, subSearch, searchPolicy, workBudget, cancelCheck);
        // The ordered set drops duplicate span pairs and keeps them in the order they were built.
        // Because isLargerMatch needs a strictly larger weight, the earliest candidate wins a tie.
        Set<SpanPair> out = new LinkedHashSet<>();
        for (GridPoint minimum : minimums) {
            for (GridPoint maximum : maximums) {
                // Keeps only corner pairs that start at or before the region and end at or after
                // it on both sides. The region's own corners, when collected, always pass this
                // test.
                if (minimum.x() > region.firstSpan().start()
                        || minimum.y() > region.secondSpan().start()
                        || maximum.x() < region.firstSpan().end()
                        || maximum.y() < region.secondSpan().end()) continue;
                out.add(new SpanPair(new Span(minimum.x(), maximum.x()), new Span(minimum.y(), maximum.y())));
            }
        }
        for (SpanPair spanPair : out) {
            AlignmentStep alignmentStep = this.alignTokens(firstBlock.slice(spanPair.first.start(), spanPair.first.end()), secondBlock.slice(spanPair.second.start(), spanPair.second.end()), cancelCheck);
            if (alignmentStep == null) continue;
            // Trimming runs only after an initial alignment succeeds, and it may still reject the
            // candidate.
            alignmentStep = this.refineAlignment(region, cancelCheck, spanPair, alignmentStep);
            if (alignmentStep == null) continue;
            // The score comes from the final alignment; the weight passed in is the region's
            // weight.
            SubBlockMatch syntheticMatch = new SubBlockMatch(new BlockPair(alignmentStep.first, alignmentStep.second, alignmentStep.score.getScore()), firstBlock, secondBlock, region.weight());
            if (!DiffEngine.isLargerMatch(syntheticMatch, bestRegionMatch)) continue;
            bestRegionMatch = syntheticMatch;
        }
        return bestRegionMatch;
    }

    // Drops one token at each edge extending beyond the region whose fit check fails, then re-aligns.
    @Nullable
    private AlignmentStep refineAlignment(@NotNull Region region, @NotNull CancellationCheck cancelCheck,
                                           @NotNull SpanPair spanPair, @NotNull AlignmentStep alignmentStep) throws CancelledException {
        // Both edge checks compare against the score of the untrimmed alignment, even after the
        // start edge has already been trimmed.
        BlockMatcher firstBlock = alignmentStep.first;
        BlockMatcher secondBlock = alignmentStep.second;
        double originalScore = alignmentStep.score.getScore();
        // The start edge is tested only when the span starts before the region on at least one
        // side.
        if (DiffEngine.startsBeforeRegion(spanPair, region)
                && !DiffAlgorithm.isConsistent(firstBlock, secondBlock, true, originalScore, this.tokenMatcher, cancelCheck)) {
            // Trimming a block of one position would leave it empty, so the candidate is dropped.
            // For example, start 4 and end 5 gives 5 >= 5, and null is returned.
            if (firstBlock.start + 1 >= firstBlock.end || secondBlock.start + 1 >= secondBlock.end) {
                return null;
            }
            firstBlock = firstBlock.range(firstBlock.start + 1, firstBlock.end);
            secondBlock = secondBlock.range(secondBlock.start + 1, secondBlock.end);
        }
        // Uses the blocks as they are after any start trim, so a two-position block trimmed at
        // both ends is rejected here.
        if (DiffEngine.endsAfterRegion(spanPair, region)
                && !DiffAlgorithm.isConsistent(firstBlock, secondBlock, false, originalScore, this.tokenMatcher, cancelCheck)) {
            if (firstBlock.start >= firstBlock.end - 1 || secondBlock.start >= secondBlock.end - 1) {
                return null;
            }
            firstBlock = firstBlock.range(firstBlock.start, firstBlock.end - 1);
            secondBlock = secondBlock.range(secondBlock.start, secondBlock.end - 1);
        }
        // Reference equality shows that nothing was trimmed, so the existing score is reused
        // without scoring again.
        if (firstBlock == alignmentStep.first && secondBlock == alignmentStep.second) {
            return alignmentStep;
        }
        // Re-aligning can return null if the shorter blocks no longer meet the size limit or are
        // no longer similar.
        return this.alignTokens(firstBlock, secondBlock, cancelCheck);
    }

    @Nullable
    private AlignmentStep alignTokens(@NotNull BlockMatcher firstBlock, @NotNull BlockMatcher secondBlock, @NotNull CancellationCheck cancelCheck) throws CancelledException {
        if (!this.canAlign(firstBlock, secondBlock)) {
            return null;
        }
        MatchScore matchScore = this.tokenMatcher.compare(firstBlock, secondBlock, cancelCheck);
        if (!matchScore.isSimilar()) {
            return null;
        }
        return new AlignmentStep(firstBlock, secondBlock, matchScore);
    }

    private boolean canAlign(@NotNull BlockMatcher firstBlock, @NotNull BlockMatcher secondBlock) {
        // Both sides must meet the configured size threshold; one small side is enough to reject
        // the pair.
        return firstBlock.size().fitsWithin(this.weights) && secondBlock.size().fitsWithin(this.weights);
    }

    private static boolean startsBeforeRegion(@NotNull SpanPair spanPair, @NotNull Region region) {
        // True when either side starts before the region, which means the start edge came from a
        // boundary search.
        return spanPair.first.start() < region.firstSpan().start()
                || spanPair.second.start() < region.secondSpan().start();
    }

    private static boolean endsAfterRegion(@NotNull SpanPair spanPair, @NotNull Region region) {
        // True when either side ends after the region, the mirror case for the end edge.
        return spanPair.first.end() > region.firstSpan().end()
                || spanPair.second.end() > region.secondSpan().end();
    }

    @NotNull
    private static Set<GridPoint> collectStartPoints(@NotNull BlockMatcher firstBlock, @NotNull BlockMatcher secondBlock,
                                                   @NotNull TokenPairing pairing, @NotNull GridPoint regionMinimum,
                                                   @NotNull SubSearch subSearch, @NotNull SearchPolicy searchPolicy,
                                                   @NotNull WorkBudget workBudget, @NotNull CancellationCheck cancelCheck) throws CancelledException {
        // When both blocks cover the region's start corner, that corner is the only start.
        // Otherwise up to two points are searched for: one on the first block's left boundary
        // column and one on the second block's left boundary row.
        Set<GridPoint> result = new LinkedHashSet<>();
        if (firstBlock.covers(regionMinimum.x()) && secondBlock.covers(regionMinimum.y())) {
            result.add(regionMinimum);
            return result;
        }
        final int firstStart = firstBlock.leftBoundary(regionMinimum.x());
        // The goal lies at row zero of the boundary column, and the filter accepts only a hit on
        // that exact column whose y is covered by the second block.
        DiffEngine.addSearchHit(result, pairing, regionMinimum, new GridPoint(firstStart, 0),
                (x, y) -> x == firstStart && secondBlock.covers(y),
                subSearch, searchPolicy, workBudget, cancelCheck);
        final int secondStart = secondBlock.leftBoundary(regionMinimum.y());
        DiffEngine.addSearchHit(result, pairing, regionMinimum, new GridPoint(0, secondStart),
                (x, y) -> firstBlock.covers(x) && y == secondStart,
                subSearch, searchPolicy, workBudget, cancelCheck);
        return result;
    }

    @NotNull
    private static Set<GridPoint> collectEndPoints(@NotNull BlockMatcher firstBlock, @NotNull BlockMatcher secondBlock,
                                                 @NotNull TokenPairing pairing, @NotNull GridPoint regionMaximum,
                                                 @NotNull SubSearch subSearch, @NotNull SearchPolicy searchPolicy,
                                                 @NotNull WorkBudget workBudget, @NotNull CancellationCheck cancelCheck) throws CancelledException {
        // Mirror of collectStartPoints for end corners. The searches run backward toward the
        // pairing's column and row counts, and hits must lie exactly on a right boundary.
        Set<GridPoint> result = new LinkedHashSet<>();
        if (firstBlock.covers(regionMaximum.x()) && secondBlock.covers(regionMaximum.y())) {
            result.add(regionMaximum);
            return result;
        }
        final int firstEnd = firstBlock.rightBoundary(regionMaximum.x());
        DiffEngine.addSearchHitBackward(result, pairing, regionMaximum, new GridPoint(firstEnd, pairing.colCount()),
                (x, y) -> x == firstEnd && secondBlock.covers(y),
                subSearch, searchPolicy, workBudget, cancelCheck);
        final int secondEnd = secondBlock.rightBoundary(regionMaximum.y());
        DiffEngine.addSearchHitBackward(result, pairing, regionMaximum, new GridPoint(pairing.rowCount(), secondEnd),
                (x, y) -> firstBlock.covers(x) && y == secondEnd,
                subSearch, searchPolicy, workBudget, cancelCheck);
        return result;
    }

    private static void addSearchHit(@NotNull Set<GridPoint> result, @NotNull TokenPairing pairing,
                                     @NotNull GridPoint start, @NotNull GridPoint goal,
                                     @NotNull PointFilter filter, @NotNull SubSearch subSearch,
                                     @NotNull SearchPolicy searchPolicy, @NotNull WorkBudget workBudget,
                                     @NotNull CancellationCheck cancelCheck) throws CancelledException {
        // Charges the area between start and goal before searching. For example, start (10,7) and
        // goal (4,0) cost (6+1) * (7+1) = 56. If the charge is refused, the point is skipped
        // without any signal.
        if (!workBudget.tryConsume(DiffEngine.productWeight(start.x() - goal.x(), start.y() - goal.y()))) {
            return;
        }
        try {
            Hit hit = subSearch.search(pairing, start, goal, filter, searchPolicy);
            if (hit != null) {
                result.add(new GridPoint(hit.x(), hit.y()));
            }
        } catch (SearchAbort searchAbort) {
            // Throws only on a real cancellation; otherwise an aborted search just adds no point.
            cancelCheck.checkCancelled(0);
        }
    }

    private static void addSearchHitBackward(@NotNull Set<GridPoint> result, @NotNull TokenPairing pairing,
                                              @NotNull GridPoint start, @NotNull GridPoint goal,
                                              @NotNull PointFilter filter, @NotNull SubSearch subSearch,
                                              @NotNull SearchPolicy searchPolicy, @NotNull WorkBudget workBudget,
                                              @NotNull CancellationCheck cancelCheck) throws CancelledException {
        // The goal lies beyond the start, so the differences are taken the other way round. For
        // example, start (20,15) and goal (25,30) cost 6 * 16 = 96.
        if (!workBudget.tryConsume(DiffEngine.productWeight(goal.x() - start.x(), goal.y() - start.y()))) {
            return;
        }
        try {
            Hit hit = subSearch.searchBackward(pairing, start, goal, filter, searchPolicy);
            if (hit != null) {
                result.add(new GridPoint(hit.x(), hit.y()));
            }
        } catch (SearchAbort searchAbort) {
            cancelCheck.checkCancelled(0);
        }
    }

    private static boolean isLongEnough(@NotNull Region region) {
        // Both spans need at least six positions. For example, spans of length 8 and 5 fail
        // because the shorter one is below six.
        if (Math.min(region.firstSpan().end() - region.firstSpan().start(),
                region.secondSpan().end() - region.secondSpan().start()) < 6) {
            return false;
        }
        return region.weight() >= 18;
    }

    /**
     * A higher score wins, and a missing previous match always loses. Only exactly equal scores
     * fall back to the larger weight.
     */
    private static boolean isBetter(@NotNull SubBlockMatch currentMatch, @Nullable SubBlockMatch previousMatch) {
        if (previousMatch == null) {
            return true;
        }
        if (currentMatch.score != previousMatch.score) {
            return currentMatch.score > previousMatch.score;
        }
        return DiffEngine.isLargerMatch(currentMatch, previousMatch);
    }

    private static boolean isLargerMatch(@NotNull SubBlockMatch currentMatch, @Nullable SubBlockMatch previousMatch) {
        if (previousMatch == null) {
            return true;
        }
        return currentMatch.weight() > previousMatch.weight();
    }

    private static long productWeight(int rawWeight, int hitWeight) {
        // Adding one keeps an empty side from making the cost zero. For example, (0,5) costs 6.
        // The first factor is widened to long, so the multiplication is done in long arithmetic.
        return (rawWeight + 1L) * (hitWeight + 1);
    }

    @NotNull
    private static SearchPolicy newSearchPolicy(@NotNull CancellationCheck cancelCheck) {
        // Wraps the cancellation check so that searches can abort with SearchAbort, which the
        // callers turn into checkCancelled calls.
        return new CancelSearchPolicy(cancelCheck);
    }
}

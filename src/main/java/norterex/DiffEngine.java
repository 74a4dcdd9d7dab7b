package norterex;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class DiffEngine implements DiffAlgorithm {
    private static final com.syntevo.q.core.prop.IntProp minCountProp = new MinMovedSubBlockTokenCountProp();
    private static final com.syntevo.q.core.prop.IntProp minWeightProp = new MinMovedSubBlockTokenWeightProp();
    private static final com.syntevo.q.core.prop.IntProp relatedCountProp = new RelatedMinCountProp();
    private static final com.syntevo.q.core.prop.IntProp relatedWeightProp = new RelatedMinWeightProp();
    @NotNull
    private final BlockRelation relation;
    @NotNull
    private final Point3 weights;
    @NotNull
    private final SimilarityScorer tokenMatcher;

    @NotNull
    static Point3 weightsFor(@NotNull BlockRelation blockRelation) {
        return switch (blockRelation) {
            case PRIMARY_PRIMARY -> new Point3(minCountProp.getValue(), minWeightProp.getValue());
            case RELATED_PRIMARY -> new Point3(relatedCountProp.getValue(), relatedWeightProp.getValue());
        };
    }

    DiffEngine(@NotNull BlockRelation blockRelation, @NotNull DiffSettings diffSettings) {
        this.relation = blockRelation;
        this.weights = diffSettings.weights();
        this.tokenMatcher = diffSettings.scorer();
    }

    @NotNull
    public MoveResult diff(@NotNull MoveResult moveResult, @NotNull CancellationCheck cancelCheck) throws CancelledException {
        MoveLineSet firstLines = moveResult.leftLines();
        MoveLineSet secondLines = moveResult.rightLines();
        final List<BlockPair> list = new ArrayList<BlockPair>();
        RegionMatcher regionMatcher = new RegionMatcher();
        SubSearch subSearch = new SubSearch();
        SearchPolicy searchPolicy = DiffEngine.newSearchPolicy(cancelCheck);
        WorkBudget workBudget = new WorkBudget();
        while (!firstLines.isEmpty() && !secondLines.isEmpty() && !workBudget.exhausted()) {
            MoveMatch2 moveMatch2 = this.matchSequences(firstLines, secondLines, regionMatcher, subSearch, searchPolicy, workBudget, cancelCheck);
            if (moveMatch2 == null) break;
            list.add(moveMatch2.pair);
            firstLines = firstLines.advance(moveMatch2.first, moveMatch2.pair.left().end);
            secondLines = secondLines.advance(moveMatch2.second, moveMatch2.pair.right().end);
        }
        return moveResult.withRemaining(list, firstLines, secondLines);
    }

    @Nullable
    private MoveMatch2 matchSequences(@NotNull MoveLineSet unmatchedFirst, @NotNull MoveLineSet unmatchedSecond,
                                       @NotNull RegionMatcher regionMatcher, @NotNull SubSearch subSearch,
                                       @NotNull SearchPolicy searchPolicy, @NotNull WorkBudget workBudget,
                                       @NotNull CancellationCheck cancelCheck) throws CancelledException {
        MoveMatch2 bestSequenceMatch = null;
        for (BlockMatcher firstBlock : unmatchedFirst) {
            cancelCheck.checkCancelled(0);
            for (BlockMatcher secondBlock : unmatchedSecond) {
                cancelCheck.checkCancelled(0);
                if (!this.relation.isRelated(firstBlock.origin, secondBlock.origin)) continue;
                long productWeight = DiffEngine.productWeight(firstBlock.weight(), secondBlock.weight());
                if (productWeight > 100_000_000) continue;
                if (!workBudget.tryConsume(productWeight)) {
                    return bestSequenceMatch;
                }
                TokenPairing pairing = new TokenPairing(firstBlock, secondBlock);
                Region region;
                try {
                    region = regionMatcher.find(pairing, searchPolicy);
                } catch (SearchAbort searchAbort) {
                    cancelCheck.checkCancelled(0);
                    return bestSequenceMatch;
                }
                if (region == null || !DiffEngine.isLongEnough(region)) {
                    continue;
                }
                MoveMatch2 regionMatch = this.matchRegion(firstBlock, secondBlock, pairing, region, subSearch, searchPolicy, workBudget, cancelCheck);
                if (regionMatch != null && DiffEngine.isBetter(regionMatch, bestSequenceMatch)) {
                    bestSequenceMatch = regionMatch;
                }
                if (!workBudget.exhausted()) continue;
                return bestSequenceMatch;
            }
        }
        return bestSequenceMatch;
    }

    @Nullable
    private MoveMatch2 matchRegion(@NotNull BlockMatcher firstBlock, @NotNull BlockMatcher secondBlock,
                                    @NotNull TokenPairing pairing, @NotNull Region region,
                                    @NotNull SubSearch subSearch, @NotNull SearchPolicy searchPolicy,
                                    @NotNull WorkBudget workBudget, @NotNull CancellationCheck cancelCheck) throws CancelledException {
        MoveMatch2 bestRegionMatch = null;
        Point2 regionMinimum = new Point2(region.firstSpan().start(), region.secondSpan().start());
        Point2 regionMaximum = new Point2(region.firstSpan().end(), region.secondSpan().end());
        Set<Point2> minimums = DiffEngine.collectStartPoints(firstBlock, secondBlock, pairing, regionMinimum, subSearch, searchPolicy, workBudget, cancelCheck);
        Set<Point2> maximums = DiffEngine.collectEndPoints(firstBlock, secondBlock, pairing, regionMaximum, subSearch, searchPolicy, workBudget, cancelCheck);
        Set<SpanPair> out = new LinkedHashSet<>();
        for (Point2 point : minimums) {
            for (Point2 point2 : maximums) {
                if (point.x() > region.firstSpan().start()
                        || point.y() > region.secondSpan().start()
                        || point2.x() < region.firstSpan().end()
                        || point2.y() < region.secondSpan().end()) continue;
                out.add(new SpanPair(new Span(point.x(), point2.x()), new Span(point.y(), point2.y())));
            }
        }
        for (SpanPair spanPair : out) {
            AlignmentStep alignmentStep = this.alignTokens(firstBlock.slice(spanPair.first.start(), spanPair.first.end()), secondBlock.slice(spanPair.second.start(), spanPair.second.end()), cancelCheck);
            if (alignmentStep == null) continue;
            alignmentStep = this.refineAlignment(region, cancelCheck, spanPair, alignmentStep);
            if (alignmentStep == null) continue;
            MoveMatch2 syntheticMatch = new MoveMatch2(new BlockPair(alignmentStep.first, alignmentStep.second, alignmentStep.score.getScore()), firstBlock, secondBlock, region.weight());
            if (!DiffEngine.isLargerMatch(syntheticMatch, bestRegionMatch)) continue;
            bestRegionMatch = syntheticMatch;
        }
        return bestRegionMatch;
    }

    // Drops one token at each edge extending beyond the region whose fit check fails, then re-aligns.
    @Nullable
    private AlignmentStep refineAlignment(@NotNull Region region, @NotNull CancellationCheck cancelCheck,
                                           @NotNull SpanPair spanPair, @NotNull AlignmentStep alignmentStep) throws CancelledException {
        BlockMatcher firstBlock = alignmentStep.first;
        BlockMatcher secondTokens = alignmentStep.second;
        double originalScore = alignmentStep.score.getScore();
        if (DiffEngine.startsBeforeRegion(spanPair, region)
                && !DiffAlgorithm.isConsistent(firstBlock, secondTokens, true, originalScore, this.tokenMatcher, cancelCheck)) {
            if (firstBlock.start + 1 >= firstBlock.end || secondTokens.start + 1 >= secondTokens.end) {
                return null;
            }
            firstBlock = firstBlock.range(firstBlock.start + 1, firstBlock.end);
            secondTokens = secondTokens.range(secondTokens.start + 1, secondTokens.end);
        }
        if (DiffEngine.endsAfterRegion(spanPair, region)
                && !DiffAlgorithm.isConsistent(firstBlock, secondTokens, false, originalScore, this.tokenMatcher, cancelCheck)) {
            if (firstBlock.start >= firstBlock.end - 1 || secondTokens.start >= secondTokens.end - 1) {
                return null;
            }
            firstBlock = firstBlock.range(firstBlock.start, firstBlock.end - 1);
            secondTokens = secondTokens.range(secondTokens.start, secondTokens.end - 1);
        }
        if (firstBlock == alignmentStep.first && secondTokens == alignmentStep.second) {
            return alignmentStep;
        }
        return this.alignTokens(firstBlock, secondTokens, cancelCheck);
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
        return firstBlock.position().fitsWithin(this.weights) && secondBlock.position().fitsWithin(this.weights);
    }

    private static boolean startsBeforeRegion(@NotNull SpanPair spanPair, @NotNull Region region) {
        return spanPair.first.start() < region.firstSpan().start()
                || spanPair.second.start() < region.secondSpan().start();
    }

    private static boolean endsAfterRegion(@NotNull SpanPair spanPair, @NotNull Region region) {
        return spanPair.first.end() > region.firstSpan().end()
                || spanPair.second.end() > region.secondSpan().end();
    }

    @NotNull
    private static Set<Point2> collectStartPoints(@NotNull BlockMatcher firstBlock, @NotNull BlockMatcher secondBlock,
                                                   @NotNull TokenPairing pairing, @NotNull Point2 regionMinimum,
                                                   @NotNull SubSearch subSearch, @NotNull SearchPolicy searchPolicy,
                                                   @NotNull WorkBudget workBudget, @NotNull CancellationCheck cancelCheck) throws CancelledException {
        Set<Point2> result = new LinkedHashSet<>();
        if (firstBlock.covers(regionMinimum.x()) && secondBlock.covers(regionMinimum.y())) {
            result.add(regionMinimum);
            return result;
        }
        final int firstStart = firstBlock.leftBoundary(regionMinimum.x());
        DiffEngine.addSearchHit(result, pairing, regionMinimum, new Point2(firstStart, 0),
                (x, y) -> x == firstStart && secondBlock.covers(y),
                subSearch, searchPolicy, workBudget, cancelCheck);
        final int secondStart = secondBlock.leftBoundary(regionMinimum.y());
        DiffEngine.addSearchHit(result, pairing, regionMinimum, new Point2(0, secondStart),
                (x, y) -> firstBlock.covers(x) && y == secondStart,
                subSearch, searchPolicy, workBudget, cancelCheck);
        return result;
    }

    @NotNull
    private static Set<Point2> collectEndPoints(@NotNull BlockMatcher firstBlock, @NotNull BlockMatcher secondBlock,
                                                 @NotNull TokenPairing pairing, @NotNull Point2 regionMaximum,
                                                 @NotNull SubSearch subSearch, @NotNull SearchPolicy searchPolicy,
                                                 @NotNull WorkBudget workBudget, @NotNull CancellationCheck cancelCheck) throws CancelledException {
        Set<Point2> result = new LinkedHashSet<>();
        if (firstBlock.covers(regionMaximum.x()) && secondBlock.covers(regionMaximum.y())) {
            result.add(regionMaximum);
            return result;
        }
        final int firstEnd = firstBlock.rightBoundary(regionMaximum.x());
        DiffEngine.addSearchHitBackward(result, pairing, regionMaximum, new Point2(firstEnd, pairing.colCount()),
                (x, y) -> x == firstEnd && secondBlock.covers(y),
                subSearch, searchPolicy, workBudget, cancelCheck);
        final int secondEnd = secondBlock.rightBoundary(regionMaximum.y());
        DiffEngine.addSearchHitBackward(result, pairing, regionMaximum, new Point2(pairing.rowCount(), secondEnd),
                (x, y) -> firstBlock.covers(x) && y == secondEnd,
                subSearch, searchPolicy, workBudget, cancelCheck);
        return result;
    }

    private static void addSearchHit(@NotNull Set<Point2> result, @NotNull TokenPairing pairing,
                                     @NotNull Point2 start, @NotNull Point2 goal,
                                     @NotNull PointFilter filter, @NotNull SubSearch subSearch,
                                     @NotNull SearchPolicy searchPolicy, @NotNull WorkBudget workBudget,
                                     @NotNull CancellationCheck cancelCheck) throws CancelledException {
        if (!workBudget.tryConsume(DiffEngine.productWeight(start.x() - goal.x(), start.y() - goal.y()))) {
            return;
        }
        try {
            Hit hit = subSearch.search(pairing, start, goal, filter, searchPolicy);
            if (hit != null) {
                result.add(new Point2(hit.x(), hit.y()));
            }
        } catch (SearchAbort searchAbort) {
            cancelCheck.checkCancelled(0);
        }
    }

    private static void addSearchHitBackward(@NotNull Set<Point2> result, @NotNull TokenPairing pairing,
                                              @NotNull Point2 start, @NotNull Point2 goal,
                                              @NotNull PointFilter filter, @NotNull SubSearch subSearch,
                                              @NotNull SearchPolicy searchPolicy, @NotNull WorkBudget workBudget,
                                              @NotNull CancellationCheck cancelCheck) throws CancelledException {
        if (!workBudget.tryConsume(DiffEngine.productWeight(goal.x() - start.x(), goal.y() - start.y()))) {
            return;
        }
        try {
            Hit hit = subSearch.searchBackward(pairing, start, goal, filter, searchPolicy);
            if (hit != null) {
                result.add(new Point2(hit.x(), hit.y()));
            }
        } catch (SearchAbort searchAbort) {
            cancelCheck.checkCancelled(0);
        }
    }

    private static boolean isLongEnough(@NotNull Region region) {
        if (Math.min(region.firstSpan().end() - region.firstSpan().start(),
                region.secondSpan().end() - region.secondSpan().start()) < 6) {
            return false;
        }
        return region.weight() >= 18;
    }

    private static boolean isBetter(@NotNull MoveMatch2 currentMatch, @Nullable MoveMatch2 previousMatch) {
        if (previousMatch == null) {
            return true;
        }
        if (currentMatch.score != previousMatch.score) {
            return currentMatch.score > previousMatch.score;
        }
        return DiffEngine.isLargerMatch(currentMatch, previousMatch);
    }

    private static boolean isLargerMatch(@NotNull MoveMatch2 currentMatch, @Nullable MoveMatch2 previousMatch) {
        if (previousMatch == null) {
            return true;
        }
        return currentMatch.weight() > previousMatch.weight();
    }

    private static long productWeight(int rawWeight, int hitWeight) {
        return (rawWeight + 1L) * (hitWeight + 1);
    }

    @NotNull
    private static SearchPolicy newSearchPolicy(@NotNull CancellationCheck cancelCheck) {
        return new CancelSearchPolicy(cancelCheck);
    }
}

/*
 * Turns the two sides of a comparison into line blocks plus inner-line changes. The static compare
 * methods tokenize each side under an ignore mode, then walk the given line ranges: a range that
 * is empty on a side or excluded is passed through, while any other is scored by a similarity
 * measure and either handed to TokenChangeSplitter or recorded as one change, optionally after
 * splitting off pure leading and trailing added or removed lines. As a background job, build reads
 * both documents from a ComparisonInput, takes blocks from a BlockDiffer or the input, runs the
 * same comparison and hands the result to the sink.
 */
package norterex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CompareBlockBuilder implements BackgroundJob {
   /**
    * Shared by every instance and every static call; the default rethrows, so the fallback
    * tokenization in toSnapshot only runs once setErrorHandler installs a handler that returns
    * normally.
    */
   private static ComparisonErrorHandler errorHandler = ComparisonErrorHandler.RETHROWING;
   private final BlockResultSink sink;
   private final ComparisonInput input;
   private final CompareSettings settings;
   private final boolean useMoveDetection;
   /**
    * Side lengths recorded at the start of buildOrThrow, which isUpToDate compares against the
    * live lengths.
    */
   private long leftLength;
   private long rightLength;

   /**
    * Replaces the handler for all later calls of toSnapshot, not just for one builder.
    */
   public static void setErrorHandler(ComparisonErrorHandler handler) {
      errorHandler = handler;
   }

   @NotNull
   public static DiffInput compare(@NotNull TextLines left, @NotNull TextLines right, @NotNull IgnoreMode leftMode, @NotNull IgnoreMode rightMode, @NotNull List<LineRange> ranges, @NotNull CompareSettings settings, boolean splitByTokens, @NotNull CancellationCheck cancellation) throws CancelledException {
      // Uses a fresh excluded set, so every valid range is measured, and lets CompareHeuristics
      // choose between the simple and the full similarity measure.
      return compareBlocks(left, right, leftMode, rightMode, ranges, new HashSet(), settings, CompareHeuristics.prefersSimpleMeasure(left, right), splitByTokens, cancellation);
   }

   /**
    * Applies one ignore mode to both sides; the caller supplies the ranges to leave unmeasured and
    * the measure choice.
    */
   @NotNull
   public static DiffInput compare(TextLines left, TextLines right, IgnoreMode ignoreMode, List<LineRange> ranges, Set<LineRange> excluded, CompareSettings settings, boolean simpleMeasure, boolean splitByTokens, CancellationCheck cancellation) throws CancelledException {
      return compareBlocks(left, right, ignoreMode, ignoreMode, ranges, excluded, settings, simpleMeasure, splitByTokens, cancellation);
   }

   /**
    * Tokenizes one side; on LayoutException the handler is consulted first, and the text is
    * tokenized again with IgnoreMode.None only if the handler returns.
    */
   @NotNull
   public static TokenizedText toSnapshot(@NotNull TextLines text, @NotNull IgnoreMode ignoreMode) {
      try {
         return TokenizedText.create(text, ignoreMode);
      } catch (LayoutException exception) {
         errorHandler.handle(exception);
         // fall back to tokenizing without an ignore mode
         return TokenizedText.create(text, IgnoreMode.None);
      }
   }

   /**
    * For callers that already hold tokenized text: skips tokenization, measures every valid range
    * because the excluded set is empty, and picks the measure from the underlying texts.
    */
   @NotNull
   public static DiffInput compareSnapshots(@NotNull TokenizedText left, @NotNull TokenizedText right, @NotNull List<LineRange> ranges, @NotNull CompareSettings settings, boolean splitByTokens, @NotNull CancellationCheck cancellation) throws CancelledException {
      return compareSnapshotsInternal(left, right, ranges, Set.of(), settings, CompareHeuristics.prefersSimpleMeasure(left.text, right.text), splitByTokens, cancellation);
   }

   /**
    * The builder does no work until build is called; useMoveDetection decides whether blocks are
    * recomputed by BlockDiffer or copied from the input.
    */
   public CompareBlockBuilder(@NotNull BlockResultSink sink, @NotNull ComparisonInput input, boolean useMoveDetection, CompareSettings settings) {
      this.sink = sink;
      this.input = input;
      this.useMoveDetection = useMoveDetection;
      this.settings = settings;
   }

   @Override
   public final String getName() {
      return "Compare-Block-Builder";
   }

   @Override
   public final void build(@NotNull ProgressMonitor progress) {
      // Cancellation ends the job quietly: CancelledException is swallowed here, so the sink is
      // simply not called.
      try {
         this.buildOrThrow(progress);
      } catch (CancelledException ignored) {
      }

   }

   // True while neither side has changed since the build started.
   final boolean isUpToDate() {
      long left = this.input.getLeft().getLength();
      long right = this.input.getRight().getLength();
      return left == this.leftLength && right == this.rightLength;
   }

   /**
    * Hands the supplier to FontRegistry.compute; buildOrThrow passes no cacheable and treats a
    * null result as nothing to compare.
    */
   protected TextPair cached(@NotNull Supplier<TextPair> supplier, @Nullable Cacheable cacheable) {
      return FontRegistry.compute(supplier, cacheable);
   }

   private void buildOrThrow(@NotNull ProgressMonitor progress) throws CancelledException {
      // Lengths are recorded first so that the supplier below, and any later isUpToDate check,
      // compare against the state at the start of this build.
      this.leftLength = this.input.getLeft().getLength();
      this.rightLength = this.input.getRight().getLength();
      // ErrorFlag serves only as a mutable holder, because the lambda cannot assign a local; it
      // carries the measure choice out of the supplier.
      ErrorFlag simpleMeasure = new ErrorFlag(false);
      TextPair data = this.cached(() -> {
         // A null pair means the documents changed or the input was cancelled between recording
         // the lengths and reading the text; the whole build is then skipped.
         if (!this.isUpToDate()) {
            return null;
         } else if (this.input.isCancelled()) {
            return null;
         } else {
            SideSnapshot snapshotLeft = this.input.getLeft();
            SideSnapshot snapshotRight = this.input.getRight();
            TextLines textLeft = snapshotLeft.getText();
            TextLines textRight = snapshotRight.getText();
            simpleMeasure.set(CompareHeuristics.prefersSimpleMeasure(textLeft, textRight));
            return new TextPair(textLeft, textRight);
         }
      }, null);
      if (data != null) {
         // Adapts the progress monitor to the comparison's cancellation check; the step argument
         // is ignored.
         CancellationCheck cancellation = (step) -> {
            if (progress.isCancelled()) {
               throw new CancelledException();
            }
         };
         // With move detection the blocks come from BlockDiffer over the captured texts, honoring
         // the coalesce option; otherwise the input's blocks are copied into a mutable list.
         List blocks = this.useMoveDetection ? (new BlockDiffer(data, this.settings.getDiffOptions(), cancellation, this.settings.getMergeOptions().getCoalesceNearbyChangeBlocks())).computeBlocks() : new ArrayList(this.input.getBlocks());
         IgnoreMode ignoreMode = this.input.getIgnoreMode();
         // Runs the shared comparison with nothing excluded and token splitting enabled.
         DiffInput result = compare(data.getLeft(), data.getRight(), ignoreMode, blocks, new HashSet(), this.settings, simpleMeasure.get(), true, cancellation);
         // The sink receives the final block ranges, no extra map, the inner-line changes and this
         // builder itself.
         this.sink.accept(result.ranges(), null, result.innerLineChanges(), this);
      }
   }

   /**
    * Tokenizes each side with its own ignore mode before the range walk.
    */
   @NotNull
   private static DiffInput compareBlocks(TextLines left, TextLines right, IgnoreMode leftMode, IgnoreMode rightMode, List<LineRange> ranges, Set<LineRange> excluded, CompareSettings settings, boolean simpleMeasure, boolean splitByTokens, CancellationCheck cancellation) throws CancelledException {
      return compareSnapshotsInternal(toSnapshot(left, leftMode), toSnapshot(right, rightMode), ranges, excluded, settings, simpleMeasure, splitByTokens, cancellation);
   }

   /**
    * Walks the ranges in order and returns the tokenized sides, the resulting blocks, the
    * collected inner-line changes and the measure used; block order follows range order, and
    * splitChange can contribute up to three consecutive blocks for one range.
    */
   @NotNull
   private static DiffInput compareSnapshotsInternal(TokenizedText left, TokenizedText right, List<LineRange> ranges, Set<LineRange> excluded, CompareSettings settings, boolean simpleMeasure, boolean splitByTokens, CancellationCheck cancellation) throws CancelledException {
      BlockMergeOptions options = settings.getMergeOptions();
      SimilarityMeasure measure = settings.createSimilarityMeasure(simpleMeasure);
      List changes = new ArrayList();
      List blocks = new ArrayList();
      Iterator iterator = ranges.iterator();

      while(iterator.hasNext()) {
         LineRange range = (LineRange)iterator.next();
         // Ranges empty on either side, that is pure insertions or deletions, and excluded ranges
         // are kept unchanged, without measuring.
         if (!isValidRange(range) || excluded.contains(range)) {
            blocks.add(range);
         } else {
            TokenizedText leftPart = left.subRange(range.getLeftStart(), range.getLeftEnd() + 1);
            TokenizedText rightPart = right.subRange(range.getRightStart(), range.getRightEnd() + 1);
            SimilarityScore diff = measure.measure(leftPart, rightPart, cancellation);
            // A null score means the measure produced no result for this pair; the range is then
            // kept as a plain block with no inner-line change.
            if (diff != null) {
               // Token splitting happens only when the caller asked for it and the measure is
               // token-based; otherwise addChange handles the score.
               boolean isTextBased = splitByTokens && measure instanceof TokenSimilarityMeasure;
               dispatchChange(diff, range, isTextBased, options, leftPart, rightPart, blocks, changes);
            } else {
               blocks.add(range);
            }

            // Checked after each measured range, so a long list of ranges can be stopped between
            // measurements.
            cancellation.checkCancelled(0);
         }
      }

      return new DiffInput(left, right, blocks, new InnerLineChanges(changes), measure);
   }

   /**
    * True only when both sides span at least one line; an end below its start marks an empty side,
    * e.g. left 7..6.
    */
   private static boolean isValidRange(LineRange range) {
      return range.getLeftEnd() - range.getLeftStart() >= 0 && range.getRightEnd() - range.getRightStart() >= 0;
   }

   /**
    * Routes a measured range either to TokenChangeSplitter, which fills blocks and changes itself,
    * or to addChange.
    */
   private static void dispatchChange(SimilarityScore score, LineRange range, boolean textBased, BlockMergeOptions options, TokenizedText left, TokenizedText right, List<LineRange> blocks, List<InnerLineChange> changes) {
      if (textBased) {
         TokenChangeSplitter.split(range, score, left, right, blocks, changes);
      } else {
         addChange(score, range, options, left.text, right.text, blocks, changes);
      }

   }

   /**
    * Records nothing, neither block nor change, when the score is empty. Otherwise the range
    * becomes one block with a single change anchored at its start lines, or goes through
    * splitChange when the merge options ask for leading and trailing splitting.
    */
   private static void addChange(SimilarityScore score, LineRange range, BlockMergeOptions options, TextLines leftText, TextLines rightText, List<LineRange> blocks, List<InnerLineChange> changes) {
      if (!SimilarityScore.isEmpty(score)) {
         if (!options.getSplitLeadingAndTrailingAdditionsAndRemovals()) {
            changes.add(new InnerLineChange(range.getLeftStart(), range.getRightStart(), score));
            blocks.add(range);
         } else {
            splitChange(range, score, leftText, rightText, blocks, changes);
         }

      }
   }

   /**
    * Peels off leading and then trailing lines that exist on one side only, so they become
    * separate pure addition or removal blocks, and keeps the tokens of the middle part aligned. A
    * leading match is an empty token at the start of the other side's first line; lines paired
    * only with it, with nothing but whitespace around their single token, are moved out. At most
    * one side may lose leading lines, and at most one side trailing lines.
    */
   private static void splitChange(LineRange range, SimilarityScore score, TextLines leftText, TextLines rightText, List<LineRange> blocks, List<InnerLineChange> changes) {
      List[] leftTokens = score.getLeftTokens();
      // Token arrays hold one list per line, so their lengths must equal the inclusive line span
      // of the range.
      Checks.check(leftTokens.length == range.getLeftEnd() - range.getLeftStart() + 1);
      List[] rightTokens = score.getRightTokens();
      Checks.check(rightTokens.length == range.getRightEnd() - range.getRightStart() + 1);
      TokenRange leftMatch = leadingMatch(leftTokens, leftText);
      TokenRange rightMatch = leadingMatch(rightTokens, rightText);
      // Leading lines on the left are counted against the empty match on the right, and vice
      // versa.
      int leftCount = countLeading(leftTokens, leftText, rightMatch);
      int rightCount = countLeading(rightTokens, rightText, leftMatch);
      // Only one of the two sides can have lines that exist solely at its start.
      Checks.check(leftCount == 0 || rightCount == 0);
      LineRange remaining = range;
      SimpleLineRange leadingRange = null;
      if (leftCount > 0) {
         // Example: left 10..14 and right 20..22 with leftCount 2 give a removal block of left
         // 10..11 against the empty right 20..19, leaving left 12..14 against right 20..22.
         leadingRange = new SimpleLineRange(range.getLeftStart(), range.getLeftStart() + leftCount - 1, range.getRightStart(), range.getRightStart() - 1);
         remaining = new SimpleLineRange(range.getLeftStart() + leftCount, range.getLeftEnd(), range.getRightStart(), range.getRightEnd());
         // The empty match now belongs to the split-off block, so it leaves the right's first
         // line; left tokens and text are cut to the remaining lines, making later indexes
         // relative to them.
         Checks.check(rightTokens[0].remove(rightMatch));
         leftTokens = TokenGroup.slice(leftTokens, leftCount, leftTokens.length);
         leftText = leftText.subText(leftCount, leftText.getLineCount());
         // Whitespace that preceded the removed match is re-paired with an empty point at the
         // start of the new first left line.
         addLeadingMatch(rightMatch, rightTokens, leftTokens);
      } else if (rightCount > 0) {
         leadingRange = new SimpleLineRange(range.getLeftStart(), range.getLeftStart() - 1, range.getRightStart(), range.getRightStart() + rightCount - 1);
         remaining = new SimpleLineRange(range.getLeftStart(), range.getLeftEnd(), range.getRightStart() + rightCount, range.getRightEnd());
         Checks.check(leftTokens[0].remove(leftMatch));
         rightTokens = TokenGroup.slice(rightTokens, rightCount, rightTokens.length);
         rightText = rightText.subText(rightCount, rightText.getLineCount());
         addLeadingMatch(leftMatch, leftTokens, rightTokens);
      }

      // Trailing detection runs on the already trimmed tokens and text, so the indexes below are
      // relative to remaining.
      TokenRange leftTrailMatch = trailingMatch(leftTokens, leftText);
      TokenRange rightTrailMatch = trailingMatch(rightTokens, rightText);
      // countTrailing returns the index of the last line to keep; the array length minus one means
      // there are no trailing-only lines.
      int leftLast = countTrailing(leftTokens, leftText, rightTrailMatch);
      int rightLast = countTrailing(rightTokens, rightText, leftTrailMatch);
      // At least one side must keep all of its trailing lines.
      Checks.check(leftLast == leftTokens.length - 1 || rightLast == rightTokens.length - 1);
      SimpleLineRange trailingRange = null;
      if (leftLast < leftTokens.length - 1) {
         // The removal block sits after remaining's right end: with remaining at left 12..14,
         // right 20..22 and leftLast 1, the trailing block is left 14..14 against the empty right
         // 23..22, and remaining becomes left 12..13.
         trailingRange = new SimpleLineRange(remaining.getLeftStart() + leftLast + 1, remaining.getLeftEnd(), remaining.getRightEnd() + 1, remaining.getRightEnd());
         remaining = new SimpleLineRange(remaining.getLeftStart(), remaining.getLeftStart() + leftLast, remaining.getRightStart(), remaining.getRightEnd());
         Checks.check(rightTokens[rightTokens.length - 1].remove(rightTrailMatch));
         leftTokens = TokenGroup.slice(leftTokens, 0, leftLast + 1);
         // Passes the length of the right's last line and of the left's new last line, taken from
         // the trimmed text, so the leftover text after the match can be paired.
         addTrailingMatch(rightTrailMatch, rightTokens, leftTokens, rightText.getLine(rightText.getLineCount() - 1).length(), leftText.getLine(leftLast).length());
      } else if (rightLast < rightTokens.length - 1) {
         trailingRange = new SimpleLineRange(remaining.getLeftEnd() + 1, remaining.getLeftEnd(), remaining.getRightStart() + rightLast + 1, remaining.getRightEnd());
         remaining = new SimpleLineRange(remaining.getLeftStart(), remaining.getLeftEnd(), remaining.getRightStart(), remaining.getRightStart() + rightLast);
         Checks.check(leftTokens[leftTokens.length - 1].remove(leftTrailMatch));
         rightTokens = TokenGroup.slice(rightTokens, 0, rightLast + 1);
         addTrailingMatch(leftTrailMatch, leftTokens, rightTokens, leftText.getLine(leftText.getLineCount() - 1).length(), rightText.getLine(rightLast).length());
      }

      // Blocks are appended as leading, middle and trailing, keeping document order.
      if (leadingRange != null) {
         blocks.add(leadingRange);
      }

      blocks.add(remaining);
      if (trailingRange != null) {
         blocks.add(trailingRange);
      }

      // The single change covers only the middle block and uses the trimmed token arrays.
      changes.add(new InnerLineChange(remaining.getLeftStart(), remaining.getRightStart(), new SimilarityScore(leftTokens, rightTokens)));
   }

   /**
    * When the removed match followed some leading whitespace, adds a range over that whitespace to
    * the first line of tokens and an empty range at column 0 of otherTokens' first line, linking
    * their groups so they stay paired; nothing is added when the match was at column 0.
    */
   private static void addLeadingMatch(TokenRange match, List<TokenRange>[] tokens, List<TokenRange>[] otherTokens) {
      if (match.getStart() > 0) {
         TokenGroup group = new TokenGroup();
         TokenGroup otherGroup = new TokenGroup();
         tokens[0].addFirst(group.createRange(0, match.getStart(), 0, false));
         otherTokens[0].addFirst(otherGroup.createRange(0, 0, 0, false));
         group.link(otherGroup);
      }
   }

   /**
    * Trailing counterpart: when text follows the removed match on the last line, pairs the span
    * from the match end to lineLength with an empty range at otherLineLength, the end of the other
    * side's last line.
    */
   private static void addTrailingMatch(TokenRange match, List<TokenRange>[] tokens, List<TokenRange>[] otherTokens, int lineLength, int otherLineLength) {
      if (match.getEnd() < lineLength) {
         TokenGroup group = new TokenGroup();
         TokenGroup otherGroup = new TokenGroup();
         group.link(otherGroup);
         tokens[tokens.length - 1].add(new TokenRange(group, match.getEnd(), lineLength, 0, false));
         otherTokens[otherTokens.length - 1].add(new TokenRange(otherGroup, otherLineLength, otherLineLength, 0, false));
      }
   }

   /**
    * Returns the first token of the first line only when it is empty, with start equal to end, and
    * preceded by whitespace alone; otherwise null, including when the first line has no tokens.
    */
   @Nullable
   private static TokenRange leadingMatch(List<TokenRange>[] tokens, TextLines text) {
      Checks.check(tokens.length == text.getLineCount());
      List firstLine = tokens[0];
      if (firstLine.isEmpty()) {
         return null;
      } else {
         TokenRange first = (TokenRange)firstLine.getFirst();
         if (first.getStart() != first.getEnd()) {
            return null;
         } else {
            String line = text.getLine(0);

            for(int index = 0; index < first.getStart(); ++index) {
               if (!CharUtil.isWhitespace(line.charAt(index))) {
                  return null;
               }
            }

            return first;
         }
      }
   }

   /**
    * Counts leading lines that each hold exactly one token whose linked group starts with match
    * and that have only whitespace around it; a null match yields 0.
    */
   private static int countLeading(List<TokenRange>[] tokens, TextLines text, @Nullable TokenRange match) {
      int index = 0;
      if (match == null) {
         return index;
      } else {
         while(index < tokens.length) {
            List<TokenRange> line = tokens[index];
            if (line.size() != 1) {
               return index;
            }

            TokenRange range = line.getFirst();
            // The token must be paired with exactly the other side's match, not with any other
            // token.
            if (range.getGroup().getLinked().getFirstRange() != match) {
               return index;
            }

            if (!hasOnlyWhitespaceAround(range, text.getLine(index))) {
               return index;
            }

            ++index;
         }

         // When every line qualifies the last one is still kept, so the remaining part never ends
         // up empty.
         return index - 1;
      }
   }

   /**
    * Mirror of leadingMatch on the last token of the last line, which must be empty and followed
    * by whitespace alone.
    */
   @Nullable
   private static TokenRange trailingMatch(List<TokenRange>[] tokens, TextLines text) {
      Checks.check(tokens.length == text.getLineCount());
      List lastLine = tokens[tokens.length - 1];
      if (lastLine.isEmpty()) {
         return null;
      } else {
         TokenRange last = (TokenRange)lastLine.getLast();
         if (last.getStart() != last.getEnd()) {
            return null;
         } else {
            String line = text.getLine(text.getLineCount() - 1);

            for(int index = last.getStart(); index < line.length(); ++index) {
               if (!CharUtil.isWhitespace(line.charAt(index))) {
                  return null;
               }
            }

            return last;
         }
      }
   }

   /**
    * Scans lines backwards with the same tests as countLeading and returns the index of the last
    * line to keep; a null match keeps all lines.
    */
   private static int countTrailing(List<TokenRange>[] tokens, TextLines text, @Nullable TokenRange match) {
      int index = tokens.length - 1;
      if (match == null) {
         return index;
      } else {
         while(index >= 0) {
            List<TokenRange> line = tokens[index];
            if (line.size() != 1) {
               return index;
            }

            TokenRange range = line.getFirst();
            if (range.getGroup().getLinked().getFirstRange() != match) {
               return index;
            }

            if (!hasOnlyWhitespaceAround(range, text.getLine(index))) {
               return index;
            }

            --index;
         }

         // If every line qualifies the loop exits at -1 and 0 is returned, keeping the first line.
         return index + 1;
      }
   }

   /**
    * True when every character outside the token's start..end span is whitespace.
    */
   private static boolean hasOnlyWhitespaceAround(TokenRange range, String line) {
      for(int index = 0; index < range.getStart(); ++index) {
         if (!CharUtil.isWhitespace(line.charAt(index))) {
            return false;
         }
      }

      for(int index = range.getEnd(); index < line.length(); ++index) {
         if (!CharUtil.isWhitespace(line.charAt(index))) {
            return false;
         }
      }

      return true;
   }
}

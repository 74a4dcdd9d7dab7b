/*
 * Holds both sides of a comparison: each CompareDocument is wrapped in a DocumentText and given
 * its own ChangeCollector, and the session serves as the ComparisonInput that a
 * CompareBlockBuilder reads. update clears the collectors, builds a fresh pair of linked sides and
 * loads new line lists into each document; setBlocks and the ignore mode passed to update decide
 * what getBlocks and getIgnoreMode later return. Snapshots are created on each call and read the
 * document text live.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ComparisonSession implements ComparisonInput {
    private final CompareDocument leftDocument;
    private final CompareDocument rightDocument;
    private final DocumentText leftText;
    private final DocumentText rightText;
    private final ChangeCollector leftCollector;
    private final ChangeCollector rightCollector;
    /**
     * Set by update: true when the caller passed a list for that side, even an empty one.
     */
    private boolean leftChanged;
    private boolean rightChanged;
    private ChangeListener listener;
    private List blocks;
    private boolean blocksFlag;
    private IgnoreMode ignoreMode;

    public ComparisonSession(@NotNull CompareDocument leftDocument, @NotNull CompareDocument rightDocument) {
        this.blocks = new ArrayList();
        this.ignoreMode = IgnoreMode.None;
        this.leftDocument = leftDocument;
        this.rightDocument = rightDocument;
        this.leftText = new DocumentText(leftDocument);
        this.rightText = new DocumentText(rightDocument);
        this.leftCollector = new ChangeCollector();
        this.rightCollector = new ChangeCollector();
        LinkedSide leftSide = new LinkedSide(this.leftCollector, MarkerKind.DEFAULT);
        LinkedSide rightSide = new LinkedSide(this.rightCollector, MarkerKind.DEFAULT);
        rightSide.pairWith(leftSide);
    }

    @Override
    public boolean isCancelled() {
        // Disposal of either document cancels any computation reading this session.
        return this.leftDocument.isDisposed() || this.rightDocument.isDisposed();
    }

    @Override
    @NotNull
    public SideSnapshot getLeft() {
        // A new snapshot on every call; it reads through to leftText, so length and text reflect
        // the document at the moment they are queried.
        return new TextSnapshot(this.leftText);
    }

    @Override
    @NotNull
    public SideSnapshot getRight() {
        return new TextSnapshot(this.rightText);
    }

    @Override
    public List getBlocks() {
        // Read-only view of the current list; setBlocks replaces the list rather than changing it,
        // so a view taken earlier keeps the old blocks.
        return Collections.unmodifiableList(this.blocks);
    }

    @Override
    @NotNull
    public IgnoreMode getIgnoreMode() {
        return this.ignoreMode;
    }

    @NotNull
    public ChangeCollector getLeftCollector() {
        return this.leftCollector;
    }

    @NotNull
    public ChangeCollector getRightCollector() {
        return this.rightCollector;
    }

    public boolean isLeftChanged() {
        return this.leftChanged;
    }

    public boolean isRightChanged() {
        return this.rightChanged;
    }

    /**
     * Does nothing until setListener has been called.
     */
    public void notifyListener(int first, int second, int third) {
        if (this.listener != null) {
            this.listener.onChange(first, second, third);
        }

    }

    public void setListener(@NotNull ChangeListener l) {
        this.listener = l;
    }

    /**
     * Returns true when at least one side received a non-empty list. A null list marks that side
     * as unchanged and without content, though it still gets a single empty line.
     */
    public boolean update(@Nullable List l, @Nullable List r, boolean searchNearbyBlocks, @Nullable TextMap textMap, @Nullable TextMap rightTextMap, @NotNull IgnoreMode ignoreMode) {
        leftChanged = (l != null);
        rightChanged = (r != null);

        leftCollector.clear();
        rightCollector.clear();

        this.ignoreMode = ignoreMode;

        // Fresh paired sides on each update, so the origins created now point at sides linked to
        // each other rather than to those of an earlier update.
        LinkedSide leftSide = new LinkedSide(leftCollector, MarkerKind.DEFAULT);
        LinkedSide rightSide = new LinkedSide(rightCollector, MarkerKind.DEFAULT);
        rightSide.pairWith(leftSide);

        boolean leftFilled = updateSide(leftSide, leftDocument, l, searchNearbyBlocks, textMap, ignoreMode);
        boolean rightFilled = updateSide(rightSide, rightDocument, r, searchNearbyBlocks, rightTextMap, ignoreMode);

        return leftFilled || rightFilled;
    }

    @NotNull
    public DocumentText getLeftText() {
        return this.leftText;
    }

    @NotNull
    public DocumentText getRightText() {
        return this.rightText;
    }

    public boolean isBlocksFlag() {
        return this.blocksFlag;
    }

    void setBlocks(List list, boolean flag) {
        // Copies the list, so later changes to the caller's list don't affect getBlocks.
        this.blocks = new ArrayList<>(list);
        this.blocksFlag = flag;
    }

    // Returns true if the side received at least one line.
    private static boolean updateSide(@NotNull LinkedSide side, @NotNull CompareDocument document, @Nullable List lines, boolean searchNearbyBlocks, @Nullable TextMap textMap, @NotNull IgnoreMode ignoreMode) {
        // Every line gets its own LineOrigin, all pointing at the same side.
        if (lines != null && !lines.isEmpty()) {
            document.setContentPresent(true);
            List origins = new ArrayList(lines.size());
            int index = 0;

            for (int count = lines.size(); index < count; ++index) {
                origins.add(new LineOrigin(side));
            }

            document.setLines(lines, searchNearbyBlocks, origins, textMap, ignoreMode);
            return true;
        } else {
            // Null or empty input still leaves one empty line; content counts as present for an
            // empty list but not for null, so an empty list sets content present yet returns
            // false.
            document.setLines(Collections.singletonList(""), searchNearbyBlocks, Collections.singletonList(new LineOrigin(side)), null, ignoreMode);
            document.setContentPresent(lines != null);
            return false;
        }
    }
}

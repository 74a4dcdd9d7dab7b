// Stand-in for NorteRex's owner-drawn table widget: the colour callbacks it makes, its row data and its
// coloured cell segments. The widget itself is not part of this fragment.
package norterex;

import java.util.List;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.Nullable;

/** The colours a table asks for while it paints. */
interface TableColorProvider {
	@Nullable Color getBackground(int row, TableData data);

	@Nullable Color getRowColor(int row, TableData data, boolean focused, boolean hot, boolean selected);

	Color getDefaultColor();

	@Nullable Color getLeftColor(int row, TableData data, boolean hot);

	@Nullable Color getRightColor(int row, TableData data, boolean hot);

	Color getAuxiliaryForeground();

	Color getDisabledForeground();

	Color getSeparatorColor();

	Color getHintForeground();

	Color getBorderColor(boolean hot);

	void dispose();

	boolean isOwnerDrawn();

	@Nullable String getToolTip(TableControl table, int row, boolean hot);

	List getSegmentColors(int row, TableData data);
}

/** The rows of a table. */
interface TableData {
	@Nullable Object getItem(int row);
}

/** The table widget. */
interface TableControl {
}

/** A part of a cell's text: columns {@code getStart()} to {@code getEnd()}. */
interface Segment {
	int getStart();

	int getEnd();
}

/** A segment with the colours to paint it in. */
record ColoredSegment(int start, int end, Color foreground, Color background, boolean bold) {
}

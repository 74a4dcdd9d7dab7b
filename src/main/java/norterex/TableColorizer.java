/*
 * Base for table color providers that color rows and their left and right halves from a MatchKind
 * the subclass reports for each row item. colorFor maps each known MatchKind to its palette color,
 * passing the moving and head flags through, and returns null for any other state. Row color uses
 * the default state and counts as moving when the item has segments. Left and right colors show
 * the ignored color first, then the side's own state, falling back to the default state only when
 * the subclass allows it. The theme, border and separator colors are fixed here, and the table is
 * not owner-drawn.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TableColorizer implements TableColorProvider {
  
  protected abstract MatchKind getDefaultState(Object itemData);
  
  protected abstract MatchKind getLeftState(Object itemData);
  
  protected abstract MatchKind getRightState(Object itemData);
  
  protected abstract @Nullable List getSegments(Object itemData);
  
  protected abstract boolean isIgnored(Object itemData);
  
  protected abstract boolean allowsLeftFallback(Object itemData);
  
  protected abstract boolean allowsRightFallback(Object itemData);
  
  private final Composite control;
  private final ColorPalette palette;
  
  /**
   * A null state falls through to the last branch and gives no color.
   */
  public static @Nullable Color colorFor(
      final @Nullable MatchKind state,
      final @NotNull ColorPalette palette,
      final boolean moving,
      final boolean head
  ) {
    if (state == MatchKind.MatchSimilarity) {
      return palette.getSimilarityColor(moving, head);
    } else if (state == MatchKind.MatchInPlace) {
      return palette.getInPlaceColor(moving, head);
    } else if (state == MatchKind.MatchCreation) {
      return palette.getCreationColor(moving, head);
    } else if (state == MatchKind.ChangeModified) {
      return palette.getModifiedColor(moving, head);
    } else if (state == MatchKind.ChangeAdded) {
      return palette.getAddedColor(moving, head);
    } else if (state == MatchKind.ChangeRemoved) {
      return palette.getRemovedColor(moving, head);
    } else {
      return null;
    }
  }
  
  protected TableColorizer(final Composite control, final ColorPalette palette) {
    this.control = control;
    this.palette = palette;
  }
  
  @Override
  public final @Nullable Color getBackground(final int row, final TableData data) {
    return null;
  }
  
  @Override
  public @Nullable Color getRowColor(final int row, final TableData data, final boolean focused, final boolean hot, final boolean selected) {
    final Object item = data.getItem(row);
    if (item == null) {
      return null;
    }
    return colorFor(getDefaultState(item), this.palette, getSegments(item) != null, false);
  }
  
  @Override
  public @NotNull Color getDefaultColor() {
    return this.palette.getDefaultColor();
  }
  
  @Override
  public final @Nullable Color getLeftColor(final int row, final TableData data, final boolean hot) {
    final Object item = data.getItem(row);
    if (item == null) {
      return null;
    }
    if (isIgnored(item)) {
      return this.palette.getIgnoredColor();
    }
    MatchKind state = getLeftState(item);
    if (state == null && allowsLeftFallback(item)) {
      state = getDefaultState(item);
    }
    return colorFor(state, this.palette, false, true);
  }
  
  @Override
  public final @Nullable Color getRightColor(final int row, final TableData data, final boolean hot) {
    final Object item = data.getItem(row);
    if (item == null) {
      return null;
    }
    if (isIgnored(item)) {
      return this.palette.getIgnoredColor();
    }
    MatchKind state = getRightState(item);
    if (state == null && allowsRightFallback(item)) {
      state = getDefaultState(item);
    }
    return colorFor(state, this.palette, false, true);
  }
  
  @Override
  public final @NotNull Color getAuxiliaryForeground() {
    return ThemeKey.getColor(new ThemeKey("table.auxiliary.foregroundDark"), this.control);
  }
  
  @Override
  public final @NotNull Color getDisabledForeground() {
    return ThemeKey.getColor(new ThemeKey("table.auxiliary.foregroundDark"), this.control);
  }
  
  @Override
  public final @NotNull Color getSeparatorColor() {
    return this.palette.getDefaultColor();
  }
  
  @Override
  public final @NotNull Color getHintForeground() {
    return ThemeKey.getColor(new ThemeKey("table.auxiliary.foregroundDark"), this.control);
  }
  
  @Override
  public final Color getBorderColor(final boolean hot) {
    return !hot ? this.palette.getInactiveColor() : this.palette.getDefaultColor();
  }
  
  @Override
  public final void dispose() {}
  
  @Override
  public final boolean isOwnerDrawn() {
    return false;
  }
  
  @Override
  public @Nullable String getToolTip(final TableControl table, final int row, final boolean hot) {
    return null;
  }
  
  @Override
  public List getSegmentColors(final int row, final TableData data) {
    final Object item = data.getItem(row);
    if (item == null) {
      return Collections.emptyList();
    }
    final List segments = getSegments(item);
    if (segments == null) {
      return Collections.emptyList();
    }
    final List result = new ArrayList(segments.size());
    // The raw list is cast, so every element must be a Segment.
    for (final Segment segment : (List<Segment>) segments) {
      final MatchKind state = getDefaultState(item);
      if (state == null) {
        continue;
      }
      final Color color = colorFor(state, this.palette, false, segment.getStart() >= segment.getEnd());
      result.add(new ColoredSegment(segment.getStart(), segment.getEnd(), color, color, false));
    }
    return result;
  }
  
}

/*
 * Paints a small agent status dot inside an item rectangle, sized from the display scale and the
 * item height, colored by a theme key chosen from the status, and animated from the current clock
 * time. paint first asks shouldDraw whether the dot is visible in the current blink phase. It then
 * derives the reserved span, the current diameter (which bobs only for RUNNING) and the position,
 * and fills a circle. totalWidth lets callers reserve the widest dot plus spacing on both sides.
 */
package norterex;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static utility for painting animated agent status dots (blinking, bobbing) and choosing
 * their colors.
 *
 */
final class AgentStatusPainter {
  /**
   * Length of one blink phase, in the same milliseconds as System.currentTimeMillis.
   */
  private static final int  phasePeriod = AnimationTiming.getBlinkPeriod();
  /**
   * Twelve steps of one each, ranging from -4 to +2; at 100 ms per step one bob cycle lasts 1.2 s,
   * and the +2 peak matches the two steps reserved by computeSpan.
   */
  private static final int[] bobOffsets =
      new int[] {0, 1, 2, +1, 0, -1, -2, -3, -4, -3, -2, -1};

  /**
   * Paints a status dot at the given bounds; the dot of a running agent bobs in size.
   * When animated, dots of all other states blink (hidden in the off-phase).
   */
  static void paint(@Nullable AgentRunStatus status, boolean animated, @NotNull Rectangle itemBounds,
      @NotNull GC gc, @NotNull Display display) {
    // A single timestamp feeds both the visibility check and the bob offset, so they agree within
    // one paint.
    long time = System.currentTimeMillis();

    if (!shouldDraw(status, animated, time)) {
      return;
    }

    int scale = DisplayScale.getScale(display);
    int dotSize = computeSpan(scale, itemBounds.height);
    int dotHeight = computeOffset(status, scale, itemBounds.height, time);
    int spacing = spacing(scale);

    // Centers the current dot horizontally inside the span reserved for the largest dot, so
    // bobbing does not shift neighbouring content.
    float x = itemBounds.x + spacing + halfGap(dotSize, dotHeight);
    float y = itemBounds.y + halfGap(itemBounds.height, dotHeight);

    // The GC is shared with the caller's painting, so background, alpha and antialias are saved
    // here and restored in the finally block even if drawing throws.
    Color oldBackground = gc.getBackground();
    int oldAlpha = gc.getAlpha();
    int oldAntialias = DisplayScale.saveGcState(gc);
    try {
      switch (status) {
      // Without this case a null status would make the switch throw a NullPointerException.
      case null -> drawStatusDot(x, y, dotHeight, gc, display, "info");
      case RUNNING -> drawRunningDot(x, y, dotHeight, gc, display);
      case COMPLETED -> drawStatusDot(x, y, dotHeight, gc, display, "agent.output.status.completed");
      case STALE, FAILED, CANCELLED -> drawStatusDot(x, y, dotHeight, gc, display, "agent.output.status.failed");
      }
    } finally {
      DisplayScale.restoreGcState(gc, oldAntialias);
      gc.setAlpha(oldAlpha);
      gc.setBackground(oldBackground);
    }
  }

  /**
   * With a period of 500, times 0–499 are on, 500–999 are off, 1000–1499 are on again.
   */
  static boolean isBlinkOn(long time) {
    return (time / phasePeriod) % 2 == 0;
  }

  static int totalWidth(@NotNull Display display, int itemHeight) {
    int scale = DisplayScale.getScale(display);
    // Uses the maximum span rather than the current diameter, so the reserved width stays fixed
    // while the dot bobs.
    return computeSpan(scale, itemHeight) + 2 * spacing(scale);
  }

  /** Returns the bob animation offset for the specified time, wrapping through a fixed cycle. */
  static int bobOffset(long time) {
    // floorMod keeps the index in 0..11 even for negative times; for example time 350 gives 3 and
    // the offset +1, and time 1234 gives 12, which wraps to index 0.
    int offsetIndex =
        (int) Math.floorMod(time / 100L, (long) bobOffsets.length);
    return bobOffsets[offsetIndex];
  }

  private static boolean shouldDraw(@Nullable AgentRunStatus status, boolean animated, long time) {
    // Non-animated dots are always drawn, and running dots are always drawn because they bob
    // instead of blinking.
    return !animated || status == AgentRunStatus.RUNNING || isBlinkOn(time);
  }

  private static void drawStatusDot(float x, float y, int size, @NotNull GC gc,
      @NotNull Display display, @NotNull String colorKey) {
    gc.setBackground(ThemeColors.getColor(colorKey, display));
    fillCircle(x, y, size, gc);
  }

  private static void drawRunningDot(float x, float y, int size, @NotNull GC gc,
      @NotNull Display display) {
    gc.setBackground(ThemeColors.getColor("agent.output.status.running", display));
    fillCircle(x, y, size, gc);
  }

  private static void fillCircle(float x, float y, int size, @NotNull GC gc) {
    // A Path holds a native resource, so it is disposed in finally even when filling fails.
    Path path = new Path(gc.getDevice());
    try {
      path.addArc(x, y, size, size, 0, 360);
      gc.fillPath(path);
    } finally {
      path.dispose();
    }
  }

  private static int computeOffset(@Nullable AgentRunStatus status, int scale, int height, long time) {
    int baseHeight = computeBaseHeight(scale, height);

    if (status != AgentRunStatus.RUNNING) {
      return baseHeight;
    }

    // With scale 1 and height 20 the base is 10 and the step is 1, so the diameter moves between 6
    // and 12.
    return baseHeight + bobOffset(time) * computeStep(scale, baseHeight);
  }

  private static int computeSpan(int scale, int height) {
    int baseHeight = computeBaseHeight(scale, height);
    return baseHeight + 2 * computeStep(scale, baseHeight);
  }

  private static int computeBaseHeight(int scale, int height) {
    // Long arithmetic avoids int overflow; the result is the height minus 6 units, kept between 7
    // and 10 units, and toIntExact throws if it cannot fit an int.
    long candidate = height - 6L * scale;
    long min = 7L * scale;
    long max = 10L * scale;
    return Math.toIntExact(Math.clamp(candidate, min, max));
  }

  private static int computeStep(int scale, int baseHeight) {
    // Half of the larger of 2*scale and a fifth of the base, never below 1; for scale 2 and height
    // 40 the base is 20, the step is 2 and the span is 24.
    return Math.max(1, Math.max(2 * scale, baseHeight / 5) / 2);
  }

  private static int spacing(int scale) {
    return 4 * scale;
  }

  private static float halfGap(float outer, float inner) {
    // Never negative, so a dot larger than its box starts at the box edge instead of before it.
    return Math.max(0, (outer - inner) / 2);
  }
}

package norterex;

/**
 * How GraphLayouter spaces lanes: an edge spanning at least {@code minGap} rows is hidden but for
 * {@code rowSpacing} rows at each end; {@code minGap} must be at least {@code 2 * rowSpacing + 1}.
 */
record LayoutOptions(int rowSpacing, int minGap, int laneLimit, boolean strictLanes, boolean isTwoSided) {
}

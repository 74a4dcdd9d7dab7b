package norterex;

/**
 * Space around the content of a composite, in pixels.
 */
final class Margins {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    Margins(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}

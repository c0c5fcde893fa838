package app.bridge;

/**
 * Immutable left, top, right and bottom values; there are no range checks.
 */
public final class Bounds {
    public final int left, top, right, bottom;
    public Bounds(int left, int top, int right, int bottom) {
        this.left = left; this.top = top; this.right = right; this.bottom = bottom;
    }
}

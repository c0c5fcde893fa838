package app.bridge;

/**
 * Immutable rectangle; there are no range checks on width or height.
 */
public final class Bounds {
    public final int x, y, width, height;
    public Bounds(int x, int y, int width, int height) {
        this.x = x; this.y = y; this.width = width; this.height = height;
    }
}

/**
 * A view of the level: world rectangle (left, top, width, height) shown on the screen at (posX,
 * posY), turned by orientation (a MIDP transform: 0, 3, 5 or 6). For 5 and 6 the screen
 * rectangle is height x width.
 */
public final class Viewport {
    public int left;
    public int top;
    public int width;
    public int height;
    public int orientation;
    public int posX;
    public int posY;
    // Shake offsets for the current frame; centerOn clears them.
    public int marginX;
    public int marginY;
    // Full-screen flash frames left (2 blast, 3 pull); Level.paint counts it down.
    public int effect;
    private Level level;

    public Viewport(Level level) {
        this.level = level;
    }

    public void setSize(int w, int h, int orientation) {
        width = w;
        height = h;
        this.orientation = orientation;
    }

    public void setOrigin(int x, int y) {
        posX = x;
        posY = y;
    }

    // Centres the view on (x, y), kept inside the level; also ends the last frame's shake.
    public void centerOn(int x, int y) {
        left = Math.max(0, Math.min(x - (width >> 1), level.levelWidth - width));
        top = Math.max(0, Math.min(y - (height >> 1), level.levelHeight - height));
        marginX = 0;
        marginY = 0;
    }

    public int centerX() {
        return left + (width >> 1);
    }

    public int centerY() {
        return top + (height >> 1);
    }

    public void shake(int dx, int dy) {
        marginX = dx;
        marginY = dy;
    }
}

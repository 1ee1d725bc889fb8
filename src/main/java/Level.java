import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One play level: the tile grid, the 50 sprite templates, eight sprite layers and the viewport.
 * World coordinates are whole pixels; sprite velocities are 1/64 pixels.
 */
public final class Level {
    public Sprite2[] templates;
    public Sprite2[][] layers = new Sprite2[8][0];
    public Viewport[] viewports;
    public int columns;
    public int rows;
    public int tileWidth;
    public int tileHeight;
    public int levelWidth;
    public int levelHeight;
    private byte[] tiles;
    private byte[] tileFlags;
    private Image[] tileImages;

    // Loads level n (stage * 5 + act) and its templates; returns the spawn list bytes.
    public byte[] loadLevel(int n) {
        byte[] data = GameUtil.loadBytes("/config.pak", n);
        tileWidth = data[0] & 0xff;
        tileHeight = data[1] & 0xff;
        columns = data[2] & 0xff;
        rows = data[3] & 0xff;
        levelWidth = columns * tileWidth;
        levelHeight = rows * tileHeight;
        tiles = new byte[columns * rows];
        System.arraycopy(data, 4, tiles, 0, tiles.length);
        tileFlags = GameUtil.loadBytes("/gameconfig", 0);
        byte[][] entries = new byte[50][];
        for (int k = 0; k < 50; k++) {
            entries[k] = GameUtil.loadBytes("/config.pak", 25 + k);
        }
        // Template image indices refer to img.pak, so it must be the open pak while they load.
        GameUtil.loadPak("/img.pak");
        templates = new Sprite2[50];
        for (int k = 0; k < 50; k++) {
            if (entries[k] != null && entries[k].length > 0) {
                templates[k] = Sprite2.load(entries[k]);
            }
        }
        tileImages = new Image[16];
        for (int k = 0; k < tiles.length; k++) {
            int tile = tiles[k];
            if (tile >= 0 && tileImages[tile] == null) {
                tileImages[tile] = GameUtil.loadImage(tile);
            }
        }
        GameUtil.closePak();
        int start = 4 + tiles.length;
        byte[] spawnData = new byte[data.length - start];
        System.arraycopy(data, start, spawnData, 0, spawnData.length);
        return spawnData;
    }

    public void init() {
        viewports = new Viewport[1];
        viewports[0] = new Viewport(this);
    }

    public void reset() {
        layers = new Sprite2[8][0];
    }

    public int getTile(int col, int row) {
        return tiles[row * columns + col];
    }

    // Sets a cell (-1 empties it). pixels: col and row are pixel coordinates, not grid cells.
    // checked: a cell outside the grid is ignored instead of failing.
    public void setTile(int tile, int col, int row, boolean pixels, boolean checked) {
        if (pixels) {
            col = cell(col, tileWidth);
            row = cell(row, tileHeight);
        }
        if (checked && (col < 0 || col >= columns || row < 0 || row >= rows)) {
            return;
        }
        tiles[row * columns + col] = (byte) tile;
    }

    public void addSprite(int layer, Sprite2 s) {
        Sprite2[] list = layers[layer];
        (layers[layer] = Sprite2.resize(list, list.length, 1))[list.length] = s;
    }

    public void removeSprite(int layer, int index) {
        layers[layer] = Sprite2.resize(layers[layer], index, -1);
    }

    // Flags of the tile at (col, row); cells outside the grid and empty cells have none.
    private int flagsAt(int col, int row) {
        if (col < 0 || col >= columns || row < 0 || row >= rows) {
            return 0;
        }
        int tile = tiles[row * columns + col];
        if (tile < 0 || tile >= tileFlags.length) {
            return 0;
        }
        return tileFlags[tile];
    }

    // Grid cell of a pixel coordinate; anything left of or above 0 is -1 (outside).
    private static int cell(int p, int size) {
        return p < 0 ? -1 : p / size;
    }

    // True if any cell in columns c0..c1, rows r0..r1 has a flag in mask.
    private boolean anyFlag(int c0, int c1, int r0, int r1, int mask) {
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                if ((flagsAt(c, r) & mask) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Moves s by (vx, vy) against the solid tiles, x first, then y, each axis only when its
     * tileCollision flag is set. Box -1 means box 0. Returns 1 ceiling, 2 floor, 4 left, 8 right.
     * Blocked, the box is put flush against the tile and, unless keepVelocity is true, that
     * velocity is zeroed. keepVelocity is for sprites whose velocity is recomputed every frame as
     * a gap to a target (the swing prop). Only tiles newly entered block, so a sprite already
     * inside a tile can move out of it.
     */
    public int moveSprite(Sprite2 s, int box, boolean keepVelocity) {
        if (box < 0) {
            box = 0;
        }
        int bx = s.hitbox.x(box);
        int by = s.hitbox.y(box);
        int bw = s.hitbox.width(box);
        int bh = s.hitbox.height(box);
        int contact = 0;
        int fx = s.fx + s.vx;
        int fy = s.fy;
        if (s.tileCollisionX && s.vx != 0) {
            int r0 = cell(s.y + by, tileHeight);
            int r1 = cell(s.y + by + bh - 1, tileHeight);
            if (s.vx > 0) {
                int oldEdge = (s.fx >> 6) + bx + bw;
                int newEdge = (fx >> 6) + bx + bw;
                for (int c = cell(oldEdge - 1, tileWidth) + 1; c <= cell(newEdge - 1, tileWidth); c++) {
                    if (anyFlag(c, c, r0, r1, 1)) {
                        fx = c * tileWidth - bx - bw << 6;
                        contact |= 8;
                        break;
                    }
                }
            } else {
                int oldEdge = (s.fx >> 6) + bx;
                int newEdge = (fx >> 6) + bx;
                for (int c = cell(oldEdge, tileWidth) - 1; c >= cell(newEdge, tileWidth) && c >= 0; c--) {
                    if (anyFlag(c, c, r0, r1, 1)) {
                        fx = (c + 1) * tileWidth - bx << 6;
                        contact |= 4;
                        break;
                    }
                }
            }
            if (contact != 0 && !keepVelocity) {
                s.vx = 0;
            }
        }
        s.setPos(fx, fy);
        fy = s.fy + s.vy;
        if (s.tileCollisionY && s.vy != 0) {
            int c0 = cell(s.x + bx, tileWidth);
            int c1 = cell(s.x + bx + bw - 1, tileWidth);
            int hit = 0;
            if (s.vy > 0) {
                int oldEdge = (s.fy >> 6) + by + bh;
                int newEdge = (fy >> 6) + by + bh;
                for (int r = cell(oldEdge - 1, tileHeight) + 1; r <= cell(newEdge - 1, tileHeight); r++) {
                    if (anyFlag(c0, c1, r, r, 1)) {
                        fy = r * tileHeight - by - bh << 6;
                        hit = 2;
                        break;
                    }
                }
            } else {
                int oldEdge = (s.fy >> 6) + by;
                int newEdge = (fy >> 6) + by;
                for (int r = cell(oldEdge, tileHeight) - 1; r >= cell(newEdge, tileHeight) && r >= 0; r--) {
                    if (anyFlag(c0, c1, r, r, 1)) {
                        fy = (r + 1) * tileHeight - by << 6;
                        hit = 1;
                        break;
                    }
                }
            }
            if (hit != 0 && !keepVelocity) {
                s.vy = 0;
            }
            contact |= hit;
        }
        s.setPos(s.fx, fy);
        return contact;
    }

    /**
     * True if a tile under the hit box has a flag in flagMask (1 solid, 16 hazard). strict: only
     * tiles the box really overlaps count; otherwise tiles that just touch its edges count too
     * (so standing on or pushing against a hazard tile hits it).
     */
    public boolean hitsTiles(Sprite2 s, int box, int flagMask, boolean strict) {
        if (box < 0) {
            box = 0;
        }
        int left = s.x + s.hitbox.x(box);
        int top = s.y + s.hitbox.y(box);
        int right = left + s.hitbox.width(box);
        int bottom = top + s.hitbox.height(box);
        if (strict) {
            right--;
            bottom--;
        } else {
            left--;
            top--;
        }
        return anyFlag(cell(left, tileWidth), cell(right, tileWidth), cell(top, tileHeight), cell(bottom, tileHeight), flagMask);
    }

    // True if box of s meets box2 of any other sprite in list; strict as in collides.
    public boolean hitsSprites(Sprite2 s, int box, Sprite2[] list, int box2, boolean strict) {
        for (int k = 0; k < list.length; k++) {
            if (list[k] != s && collides(s, box, list[k], box2, strict)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Overlap of hit box boxA of a and boxB of b in world pixels. strict: the boxes must really
     * overlap; otherwise boxes that only touch at an edge count as colliding too.
     */
    public static boolean collides(Sprite2 a, int boxA, Sprite2 b, int boxB, boolean strict) {
        if (boxA < 0) {
            boxA = 0;
        }
        if (boxB < 0) {
            boxB = 0;
        }
        int ax = a.x + a.hitbox.x(boxA);
        int ay = a.y + a.hitbox.y(boxA);
        int bx = b.x + b.hitbox.x(boxB);
        int by = b.y + b.hitbox.y(boxB);
        int aw = a.hitbox.width(boxA);
        int ah = a.hitbox.height(boxA);
        int bw = b.hitbox.width(boxB);
        int bh = b.hitbox.height(boxB);
        if (strict) {
            return ax < bx + bw && bx < ax + aw && ay < by + bh && by < ay + ah;
        }
        return ax <= bx + bw && bx <= ax + aw && ay <= by + bh && by <= ay + ah;
    }

    // Screen x of view point (x, y) turned by the viewport's orientation (before posX and
    // marginX): 3 ROT180, 5 ROT90 (clockwise), 6 ROT270.
    private static int turnX(Viewport v, int x, int y) {
        switch (v.orientation) {
            case Sprite.TRANS_ROT180:
                return v.width - x;
            case Sprite.TRANS_ROT90:
                return v.height - y;
            case Sprite.TRANS_ROT270:
                return y;
            default:
                return x;
        }
    }

    private static int turnY(Viewport v, int x, int y) {
        switch (v.orientation) {
            case Sprite.TRANS_ROT180:
                return v.height - y;
            case Sprite.TRANS_ROT90:
                return x;
            case Sprite.TRANS_ROT270:
                return v.width - x;
            default:
                return y;
        }
    }

    /**
     * Draws the tiles, then layers 0 to 7, through viewports[0]. View point (u, v) = (wx - left,
     * wy - top) is turned by the orientation into the screen rectangle at (posX + marginX, posY +
     * marginY), whose size is width x height, swapped for orientations 5 and 6.
     */
    public void paint(Graphics g) {
        Viewport v = viewports[0];
        int t = v.orientation;
        boolean swap = t == Sprite.TRANS_ROT90 || t == Sprite.TRANS_ROT270;
        int screenW = swap ? v.height : v.width;
        int screenH = swap ? v.width : v.height;
        int baseX = v.posX + v.marginX;
        int baseY = v.posY + v.marginY;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(baseX, baseY, screenW, screenH);
        int c0 = Math.max(0, v.left / tileWidth);
        int c1 = Math.min(columns - 1, (v.left + v.width - 1) / tileWidth);
        int r0 = Math.max(0, v.top / tileHeight);
        int r1 = Math.min(rows - 1, (v.top + v.height - 1) / tileHeight);
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                int tile = tiles[r * columns + c];
                if (tile < 0 || tileImages[tile] == null) {
                    continue;
                }
                // The turned rectangle's top-left is the turn of the corner that lands there.
                int x0 = c * tileWidth - v.left;
                int y0 = r * tileHeight - v.top;
                int x1 = x0 + tileWidth;
                int y1 = y0 + tileHeight;
                int sx;
                int sy;
                switch (t) {
                    case Sprite.TRANS_ROT180:
                        sx = turnX(v, x1, y1);
                        sy = turnY(v, x1, y1);
                        break;
                    case Sprite.TRANS_ROT90:
                        sx = turnX(v, x0, y1);
                        sy = turnY(v, x0, y1);
                        break;
                    case Sprite.TRANS_ROT270:
                        sx = turnX(v, x1, y0);
                        sy = turnY(v, x1, y0);
                        break;
                    default:
                        sx = x0;
                        sy = y0;
                        break;
                }
                g.drawRegion(tileImages[tile], 0, 0, tileWidth, tileHeight, t, baseX + sx, baseY + sy, Graphics.TOP | Graphics.LEFT);
            }
        }
        for (int layer = 0; layer < layers.length; layer++) {
            Sprite2[] list = layers[layer];
            for (int k = 0; k < list.length; k++) {
                Sprite2 s = list[k];
                if (!s.visible) {
                    continue;
                }
                int x = s.x - v.left;
                int y = s.y - v.top;
                // paint puts the origin at (ox + s.x, oy + s.y).
                s.paint(g, baseX + turnX(v, x, y) - s.x, baseY + turnY(v, x, y) - s.y, t);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
        // Blast (2) and pull (3) flash: the effect counts down one per frame, fading out.
        if (v.effect > 0) {
            GameUtil.fillRect(g, GameUtil.viewX, GameUtil.viewY, GameUtil.viewWidth, GameUtil.viewHeight, v.effect * 0x30 << 24 | 0xffffff);
            v.effect--;
        }
    }
}

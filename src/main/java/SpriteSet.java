import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list of images with their sizes. A sprite's sheet also keeps, per image, the offset of its
 * top-left corner from the sprite's origin.
 */
public final class SpriteSet {
	public Image[] images = new Image[0];
	public short[] anchorX = new short[0];
	public short[] anchorY = new short[0];

	public void add(Image img) {
		int n = images.length;
		Image[] grown = new Image[n + 1];
		System.arraycopy(images, 0, grown, 0, n);
		grown[n] = img;
		images = grown;
		short[] ax = new short[n + 1];
		short[] ay = new short[n + 1];
		System.arraycopy(anchorX, 0, ax, 0, n);
		System.arraycopy(anchorY, 0, ay, 0, n);
		anchorX = ax;
		anchorY = ay;
	}

	public int width(int i) {
		return images[i].getWidth();
	}

	public int height(int i) {
		return images[i].getHeight();
	}

	public int getAnchorY(int i) {
		return anchorY[i];
	}

	public void draw(Graphics g, int i, int x, int y) {
		g.drawImage(images[i], x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** With a transform, the turned image's top-left corner at (x, y). */
	public void draw(Graphics g, int i, int x, int y, int t) {
		g.drawRegion(images[i], 0, 0, width(i), height(i), t, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** With a transform, placed in the box (x, y, w, h) by the anchor. */
	public void draw(Graphics g, int i, int x, int y, int w, int h, int t, int anchor) {
		GameUtil.drawImage(g, images[i], x, y, w, h, t, anchor);
	}
}

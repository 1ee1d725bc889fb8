import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * State shared by the screens, the pak files, the saved records and the drawing helpers.
 * A pak holds an int count, then per entry an int length and that many bytes.
 */
public final class GameUtil {
	public static MIDlet midlet;
	public static boolean paused = false;
	public static boolean exitRequested = false;
	public static int frameDelay = 66;
	/** Counted once a frame by MainCanvas. */
	public static int frameCounter = 0;
	/** GameScreen2's play-time counter. */
	public static int frameCount = 0;
	/** Loading progress, 0 to 100, shown by the loading bar. */
	public static int progress = 0;
	public static int maxWidth, maxHeight, width, height, offsetX, offsetY;
	/** The 240x320 view the screens lay themselves out in. */
	public static int viewX = 0, viewY = 0, viewWidth = 240, viewHeight = 320;
	/** Height of the soft-key bar at the bottom of the view. */
	public static int footerHeight = 21;
	/** The entries of /logo.pak: three page images, then the colour table. */
	public static int[] logoPages = { 0, 1, 2, 3 };

	private static final Random random = new Random();
	private static final Hashtable cache = new Hashtable();
	private static byte[][] openEntries;
	private static Font font = Font.getDefaultFont();

	private static byte[][] readPak(String name, int kind, int from, int to) {
		byte[][] entries = (byte[][]) cache.get(name);
		if (entries != null)
			return entries;
		try {
			DataInputStream in = new DataInputStream(GameUtil.class.getResourceAsStream(name));
			if (kind == 1) {
				// A raw file is one entry.
				byte[] all = new byte[0];
				byte[] buf = new byte[1024];
				int n;
				while ((n = in.read(buf)) > 0) {
					byte[] grown = new byte[all.length + n];
					System.arraycopy(all, 0, grown, 0, all.length);
					System.arraycopy(buf, 0, grown, all.length, n);
					all = grown;
				}
				entries = new byte[][] { all };
			} else {
				entries = new byte[in.readInt()][];
				for (int i = 0; i < entries.length; i++) {
					entries[i] = new byte[in.readInt()];
					in.readFully(entries[i]);
					if (to > from)
						progress = from + (to - from) * i / entries.length;
				}
			}
			in.close();
		} catch (IOException e) {
			entries = new byte[0][];
		}
		if (to > from)
			progress = to;
		return entries;
	}

	/** Keeps a pak in memory, advancing progress from 'from' to 'to'; kind 1 is a raw file. */
	public static void loadPak(String name, int kind, int from, int to) {
		cache.put(name, readPak(name, kind, from, to));
	}

	/** Opens a pak for the entry reads below. */
	public static void loadPak(String name) {
		openEntries = readPak(name, 0, 0, 0);
	}

	public static void closePak() {
		openEntries = null;
	}

	public static void clearCache() {
		cache.clear();
	}

	public static byte[] readData(int i) {
		return openEntries[i];
	}

	public static Image loadImage(int i) {
		return Image.createImage(openEntries[i], 0, openEntries[i].length);
	}

	public static byte[] readColors(int pages) {
		return readData(pages);
	}

	public static byte[] loadBytes(String name, int i) {
		return readPak(name, name.endsWith(".pak") ? 0 : 1, 0, 0)[i];
	}

	public static Image loadImageFrom(String name, int i) {
		byte[] b = loadBytes(name, i);
		return Image.createImage(b, 0, b.length);
	}

	public static String decode(byte[] b) {
		try {
			return new String(b, "UTF-8");
		} catch (IOException e) {
			return new String(b);
		}
	}

	public static String[] split(String s, char c) {
		Vector parts = new Vector();
		int start = 0, end;
		while ((end = s.indexOf(c, start)) >= 0) {
			parts.addElement(s.substring(start, end));
			start = end + 1;
		}
		parts.addElement(s.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/** Record 0 holds the settings and records 1 to 3 the slots, in one RecordStore. */
	public static byte[] readRecord(int id) {
		try {
			RecordStore rs = RecordStore.openRecordStore("save", true);
			byte[] data = rs.getNextRecordID() > id + 1 ? rs.getRecord(id + 1) : null;
			rs.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	public static void writeRecord(int id, byte[] data) {
		try {
			RecordStore rs = RecordStore.openRecordStore("save", true);
			while (rs.getNextRecordID() <= id + 1)
				rs.addRecord(null, 0, 0);
			rs.setRecord(id + 1, data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/** Both ends are included. */
	public static int randomInt(int low, int high) {
		return low + random.nextInt(high - low + 1);
	}

	public static int clamp(int v, int low, int high) {
		return Math.max(low, Math.min(high, v));
	}

	public static int[] growArray(int[] a, int index, int delta) {
		int[] r = new int[a.length + delta];
		System.arraycopy(a, 0, r, 0, index);
		System.arraycopy(a, index - Math.min(delta, 0), r, index + Math.max(delta, 0), a.length - index + Math.min(delta, 0));
		return r;
	}

	public static void resetTimers() {
		frameCounter = 0;
	}

	public static Image createImage(int w, int h) {
		return Image.createImage(w, h);
	}

	/** The paid offer: 1 only when the billing service charged the address with the text. */
	public static int choose(String address, String text) {
		return Billing.service.charge(address, text) ? 1 : 0;
	}

	/** Takes a lcdui Font size: 8 small, 0 medium, 16 large. */
	public static void setFontSize(int size) {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
	}

	public static Font font() {
		return font;
	}

	/** ARGB: an alpha below 255 blends the colour over what is there. */
	public static void fillRect(Graphics g, int x, int y, int w, int h, int argb) {
		int alpha = argb >>> 24;
		if (w <= 0 || h <= 0 || alpha == 0)
			return;
		if (alpha == 255) {
			g.setColor(argb);
			g.fillRect(x, y, w, h);
			return;
		}
		int[] row = new int[w];
		for (int i = 0; i < w; i++)
			row[i] = argb;
		for (int j = 0; j < h; j++)
			g.drawRGB(row, 0, w, x, y + j, w, 1, true);
	}

	public static void drawRect(Graphics g, int x, int y, int w, int h, int thickness, int color) {
		g.setColor(color);
		for (int i = 0; i < thickness; i++)
			g.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
	}

	/** Left edge of a width-wide item placed in the box (x, w) by the anchor. */
	static int anchorX(int x, int w, int width, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0)
			return x + (w - width) / 2;
		return (anchor & Graphics.RIGHT) != 0 ? x + w - width : x;
	}

	static int anchorY(int y, int h, int height, int anchor) {
		if ((anchor & Graphics.VCENTER) != 0)
			return y + (h - height) / 2;
		return (anchor & Graphics.BOTTOM) != 0 ? y + h - height : y;
	}

	/**
	 * Turns the rectangle (x, y, w, h) around the origin by a MIDP transform (mirror first, then
	 * quarter turns clockwise) and answers its new left, top, width and height.
	 */
	static int[] turnRect(int x, int y, int w, int h, int t) {
		int[] r = { x, y, x + w, y + h };
		if (t == Sprite.TRANS_MIRROR_ROT180 || t == Sprite.TRANS_MIRROR || t == Sprite.TRANS_MIRROR_ROT270
				|| t == Sprite.TRANS_MIRROR_ROT90) {
			r[0] = -x - w;
			r[2] = -x;
		}
		for (int q = Sprite2.TURNS[t]; q > 0; q--) {
			int left = r[0], right = r[2];
			r[0] = -r[3];
			r[2] = -r[1];
			r[1] = left;
			r[3] = right;
		}
		r[2] -= r[0];
		r[3] -= r[1];
		return r;
	}

	/** The image with a transform, placed in the box (x, y, w, h) by the anchor. */
	public static void drawImage(Graphics g, Image img, int x, int y, int w, int h, int t, int anchor) {
		int[] r = turnRect(0, 0, img.getWidth(), img.getHeight(), t);
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), t, anchorX(x, w, r[2], anchor),
				anchorY(y, h, r[3], anchor), Graphics.TOP | Graphics.LEFT);
	}

	public static void drawRegion(Graphics g, Image img, int sx, int sy, int sw, int sh, int x, int y) {
		drawRegionTransformed(g, img, sx, sy, sw, sh, x, y, Sprite.TRANS_NONE);
	}

	public static void drawRegionTransformed(Graphics g, Image img, int sx, int sy, int sw, int sh, int x, int y, int t) {
		if (sw > 0 && sh > 0)
			g.drawRegion(img, sx, sy, sw, sh, t, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Lines split on '\n', placed in the box by the anchor; flag 0x100 outlines them. */
	public static void drawTextBox(Graphics g, String text, int color, int outline, int x, int y, int w, int h,
			int flags, int anchor) {
		g.setFont(font);
		String[] lines = split(text, '\n');
		int lh = font.getHeight();
		int ty = anchorY(y, h, lines.length * lh, anchor);
		for (int i = 0; i < lines.length; i++, ty += lh) {
			int tx = anchorX(x, w, font.stringWidth(lines[i]), anchor);
			if ((flags & 0x100) != 0) {
				g.setColor(outline);
				g.drawString(lines[i], tx - 1, ty, Graphics.TOP | Graphics.LEFT);
				g.drawString(lines[i], tx + 1, ty, Graphics.TOP | Graphics.LEFT);
				g.drawString(lines[i], tx, ty - 1, Graphics.TOP | Graphics.LEFT);
				g.drawString(lines[i], tx, ty + 1, Graphics.TOP | Graphics.LEFT);
			}
			g.setColor(color);
			g.drawString(lines[i], tx, ty, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** Draws the characters of s with the images of digits, char base drawing image 0. */
	public static void drawNumber(Graphics g, SpriteSet digits, char base, int spacing, String s, int x, int y,
			int w, int h, int anchor) {
		drawNumberTransformed(g, digits, base, spacing, s, x, y, w, h, anchor, Sprite.TRANS_NONE);
	}

	/** The string is laid out along its own x axis, then turned by t and placed in the box. */
	public static void drawNumberTransformed(Graphics g, SpriteSet digits, char base, int spacing, String s,
			int x, int y, int w, int h, int anchor, int t) {
		int length = -spacing, high = 0;
		for (int i = 0; i < s.length(); i++) {
			int d = s.charAt(i) - base;
			if (d >= 0 && d < digits.images.length) {
				length += digits.width(d) + spacing;
				high = Math.max(high, digits.height(d));
			}
		}
		int[] box = turnRect(0, 0, length, high, t);
		int left = anchorX(x, w, box[2], anchor) - box[0];
		int top = anchorY(y, h, box[3], anchor) - box[1];
		int pos = 0;
		for (int i = 0; i < s.length(); i++) {
			int d = s.charAt(i) - base;
			if (d >= 0 && d < digits.images.length) {
				int[] r = turnRect(pos, 0, digits.width(d), digits.height(d), t);
				digits.draw(g, d, left + r[0], top + r[1], t);
				pos += digits.width(d) + spacing;
			}
		}
	}
}

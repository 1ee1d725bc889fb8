import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A box of text laid out in its width with the font set when the text is given. Mode 0 pages
 * through the lines with up and down, mode 1 types the text out for a dialog and mode 2 scrolls
 * it upward by itself when it is taller than the box.
 */
public final class TextFrame {
	private static final int CONFIRM = 1 << 18 | 1 << 5;
	private static final int UP = 1 << 12 | 1 << 2;
	private static final int DOWN = 1 << 13 | 1 << 8;

	public int width, height, textColor, backgroundColor, alignment;
	private final int mode, lineGap;
	private Font font;
	private String[] lines = new String[0];
	private int length;
	/** The first line shown; in mode 2 the scroll in pixels. */
	private int top;
	/** Characters typed out so far in mode 1. */
	private int shown;

	public TextFrame(int mode, int width, int height, int textColor, int backgroundColor, int lineGap, int alignment) {
		this.mode = mode;
		this.width = width;
		this.height = height;
		this.textColor = textColor;
		this.backgroundColor = backgroundColor;
		this.lineGap = lineGap;
		this.alignment = alignment;
		font = GameUtil.font();
	}

	public void setText(String text) {
		font = GameUtil.font();
		Vector v = new Vector();
		String[] paragraphs = GameUtil.split(text, '\n');
		length = 0;
		for (int p = 0; p < paragraphs.length; p++) {
			String[] words = GameUtil.split(paragraphs[p], ' ');
			String line = words[0];
			for (int w = 1; w < words.length; w++) {
				if (font.stringWidth(line + " " + words[w]) > width) {
					v.addElement(line);
					line = words[w];
				} else
					line = line + " " + words[w];
			}
			v.addElement(line);
			length += paragraphs[p].length();
		}
		lines = new String[v.size()];
		v.copyInto(lines);
		top = 0;
		shown = 0;
	}

	private int lineHeight() {
		return font.getHeight() + lineGap;
	}

	private int rows() {
		return Math.max(1, height / lineHeight());
	}

	/** Answers whether the reader is done with the text: mode 1 once it is typed out and confirmed. */
	public boolean update() {
		switch (mode) {
		case 1:
			if (shown < length) {
				shown = MainCanvas.isKeyPressed(CONFIRM) ? length : shown + 1;
				return false;
			}
			return MainCanvas.isKeyPressed(CONFIRM);
		case 2:
			if (++top > height + lines.length * lineHeight())
				top = 0;
			return false;
		default:
			if (MainCanvas.isKeyPressed(UP) && top > 0)
				top--;
			if (MainCanvas.isKeyPressed(DOWN) && top + rows() < lines.length)
				top++;
			return top + rows() >= lines.length;
		}
	}

	public void paint(Graphics g, int x, int y) {
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(x, y, width, height);
		GameUtil.fillRect(g, x, y, width, height, backgroundColor);
		g.setFont(font);
		g.setColor(textColor);
		int lh = lineHeight();
		int first = 0, count = lines.length;
		int budget = mode == 1 ? shown : length;
		if (mode == 1) {
			// Keep the line being typed in view.
			int typed = 0, line = 0;
			while (line < lines.length - 1 && typed + lines[line].length() < shown)
				typed += lines[line++].length();
			first = Math.max(0, line - rows() + 1);
		} else if (mode == 0)
			first = top;
		if (mode != 2)
			count = Math.min(rows(), lines.length - first);
		int ty = mode == 2 && count * lh > height ? y + height - top : GameUtil.anchorY(y, height, count * lh, alignment);
		for (int i = 0; i < first + count; i++) {
			String s = lines[i].substring(0, Math.max(0, Math.min(lines[i].length(), budget)));
			budget -= lines[i].length();
			if (i >= first) {
				g.drawString(s, GameUtil.anchorX(x, width, font.stringWidth(lines[i]), alignment), ty, Graphics.TOP | Graphics.LEFT);
				ty += lh;
			}
		}
		g.setClip(cx, cy, cw, ch);
	}
}

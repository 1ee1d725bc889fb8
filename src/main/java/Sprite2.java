import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * An animated sprite. Its entry lists its images (entries of the pak open when it is loaded,
 * each with the offset of its top-left corner from the origin), its animations as lists of
 * image indices, and its hit boxes. Positions fx, fy and velocities are in 1/64 pixels; x and y
 * are the whole pixels of fx and fy. facing is the MIDP transform the sprite is drawn with.
 */
public final class Sprite2 {
	/** Quarter turns clockwise of each transform, after its mirror. */
	static final int[] TURNS = { 0, 2, 0, 2, 3, 1, 3, 1 };
	private static final int[][] TRANSFORMS = { { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270 },
			{ Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270 } };

	public short x, y;
	public int fx, fy, vx, vy;
	public byte type;
	public int layer;
	public byte dir;
	public byte param;
	public int timer;
	public boolean visible = true;
	public boolean suspended;
	public int priority;
	public byte[] data;
	public int[] ints;
	public short[] shorts;
	public int anim;
	public byte frameIndex;
	public byte[][] frames;
	public int facing;
	/** 2 once advanceAnim has reached the end of the animation. */
	public int status;
	public boolean tileCollisionX = true, tileCollisionY = true;
	/** Top-left of the current frame relative to x, y, after the facing transform. */
	public int offsetX, offsetY;
	private int frameWidth, frameHeight;
	public Hitbox hitbox;
	public SpriteSet sheet;

	/** Hit boxes relative to the origin; they mirror with the sprite. */
	public static final class Hitbox {
		private final short[] boxes;
		public final int count;
		boolean mirrored;

		Hitbox(short[] boxes) {
			this.boxes = boxes;
			count = boxes.length / 4;
		}

		public int x(int i) {
			return mirrored ? -boxes[i * 4] - boxes[i * 4 + 2] : boxes[i * 4];
		}

		public int y(int i) {
			return boxes[i * 4 + 1];
		}

		public int width(int i) {
			return boxes[i * 4 + 2];
		}

		public int height(int i) {
			return boxes[i * 4 + 3];
		}
	}

	public static Sprite2 load(byte[] entry) {
		Sprite2 s = new Sprite2();
		s.sheet = new SpriteSet();
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(entry));
			int n = in.readUnsignedByte();
			for (int i = 0; i < n; i++) {
				s.sheet.add(GameUtil.loadImage(in.readUnsignedShort()));
				s.sheet.anchorX[i] = in.readShort();
				s.sheet.anchorY[i] = in.readShort();
			}
			s.frames = new byte[in.readUnsignedByte()][];
			for (int a = 0; a < s.frames.length; a++) {
				s.frames[a] = new byte[in.readUnsignedByte()];
				in.readFully(s.frames[a]);
			}
			short[] boxes = new short[in.readUnsignedByte() * 4];
			for (int i = 0; i < boxes.length; i++)
				boxes[i] = in.readShort();
			s.hitbox = new Hitbox(boxes);
		} catch (IOException e) {
		}
		s.frameChanged();
		return s;
	}

	public Sprite2 copy() {
		Sprite2 s = new Sprite2();
		s.sheet = sheet;
		s.frames = frames;
		s.hitbox = new Hitbox(hitbox.boxes);
		s.hitbox.mirrored = hitbox.mirrored;
		s.data = data == null ? null : data.clone();
		s.ints = ints == null ? null : ints.clone();
		s.shorts = shorts == null ? null : shorts.clone();
		s.type = type;
		s.layer = layer;
		s.dir = dir;
		s.param = param;
		s.timer = timer;
		s.visible = visible;
		s.suspended = suspended;
		s.priority = priority;
		s.anim = anim;
		s.frameIndex = frameIndex;
		s.facing = facing;
		s.status = status;
		s.tileCollisionX = tileCollisionX;
		s.tileCollisionY = tileCollisionY;
		s.vx = vx;
		s.vy = vy;
		s.setPos(fx, fy);
		s.frameChanged();
		return s;
	}

	/** A positive delta inserts empty slots at index; a negative one removes entries there. */
	public static Sprite2[] resize(Sprite2[] a, int index, int delta) {
		Sprite2[] r = new Sprite2[a.length + delta];
		System.arraycopy(a, 0, r, 0, index);
		System.arraycopy(a, index - Math.min(delta, 0), r, index + Math.max(delta, 0), a.length - index + Math.min(delta, 0));
		return r;
	}

	public void setPos(int fx, int fy) {
		this.fx = fx;
		this.fy = fy;
		x = (short) (fx >> 6);
		y = (short) (fy >> 6);
	}

	public void move(int dx, int dy) {
		setPos(fx + dx, fy + dy);
	}

	/** Moves by the velocity. */
	public void step() {
		setPos(fx + vx, fy + vy);
	}

	public void setAnim(int anim, int frame) {
		this.anim = anim;
		frameIndex = (byte) frame;
		status = 0;
		frameChanged();
	}

	/** Starts the animation only when it is not the one playing. */
	public void changeAnim(int anim) {
		if (this.anim != anim)
			setAnim(anim, 0);
	}

	public void restartAnim() {
		setAnim(anim, 0);
	}

	/** Steps the animation once; true at its end, where it stays on the last frame. */
	public boolean advanceAnim() {
		if (frameIndex < frames[anim].length - 1) {
			frameIndex++;
			frameChanged();
			return false;
		}
		status = 2;
		return true;
	}

	/** Steps the animation once, looping. */
	public void applyPhysics() {
		frameIndex = (byte) ((frameIndex + 1) % frames[anim].length);
		frameChanged();
	}

	/** True once the sprite's timer has counted the frames of its animation. */
	public boolean isFinished() {
		return timer >= frames[anim].length - 1;
	}

	private static int mirror(int t) {
		return t == Sprite.TRANS_MIRROR_ROT180 || t == Sprite.TRANS_MIRROR || t == Sprite.TRANS_MIRROR_ROT270
				|| t == Sprite.TRANS_MIRROR_ROT90 ? 1 : 0;
	}

	/** The transform t applied after a. */
	static int compose(int a, int t) {
		return TRANSFORMS[mirror(a) ^ mirror(t)][(TURNS[t] + (mirror(t) == 1 ? -TURNS[a] : TURNS[a]) + 4) & 3];
	}

	/** Composes the facing transform with t. */
	public void turn(int t) {
		facing = compose(facing, t);
		hitbox.mirrored = mirror(facing) == 1;
		frameChanged();
	}

	private int image() {
		return frames.length == 0 || frames[anim].length == 0 ? -1 : frames[anim][frameIndex];
	}

	private void frameChanged() {
		int i = image();
		if (i < 0)
			return;
		int[] r = GameUtil.turnRect(sheet.anchorX[i], sheet.anchorY[i], sheet.width(i), sheet.height(i), facing);
		offsetX = r[0];
		offsetY = r[1];
		frameWidth = r[2];
		frameHeight = r[3];
	}

	public int width() {
		return frameWidth;
	}

	public int height() {
		return frameHeight;
	}

	/** Draws the current frame at (ox + x, oy + y), turned by t around the origin after facing. */
	public void paint(Graphics g, int ox, int oy, int t) {
		int i = image();
		if (i < 0)
			return;
		int turned = compose(facing, t);
		int[] r = GameUtil.turnRect(sheet.anchorX[i], sheet.anchorY[i], sheet.width(i), sheet.height(i), turned);
		GameUtil.drawRegionTransformed(g, sheet.images[i], 0, 0, sheet.width(i), sheet.height(i), ox + x + r[0],
				oy + y + r[1], turned);
	}
}

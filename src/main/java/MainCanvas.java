/*
 * Runs the game's full-screen canvas. The frame loop in update() latches key input, applies
 * pending screen switches behind a covering transition, updates and repaints the current Screen,
 * and paces frames to GameUtil.frameDelay. A second thread started by startLoading repaints a
 * progress bar while loadGameAssets reads resource packs on the loop thread. Two tables of int,
 * short, byte and string values live in static arrays and are serialized to records. A rotating
 * ring menu (setupMenu, updateMenu, paintMenu, releaseMenu) shares static state, so setupMenu must
 * run before updateMenu or paintMenu, which read the arrays and sprites it creates.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class MainCanvas extends FullCanvas implements Screen, Runnable {
	/**
	 * Per-table value counts, where index 0 and 1 select the two tables. resetValues, loadValues
	 * and saveValues loop over exactly these counts, so each count must match the length of the
	 * matching array below.
	 */
	public static final byte[] intCounts = { 13, 7 };
	public static final byte[] shortCounts = { 0, 0 };
	public static final byte[] byteCounts = { 5, 6 };
	public static final byte[] stringCounts = { 12, 0 };
	/**
	 * Table 0 is stored in record 0. Table 1 is stored in one of three records chosen by byte 2 of
	 * table 0.
	 */
	private static int[][] intValues = { new int[13], new int[7] };
	public static short[][] shortValues = { new short[0], new short[0] };
	private static byte[][] byteValues = { new byte[5], new byte[6] };
	public static String[][] stringValues = { new String[12], new String[0] };
	/**
	 * Raw masks written on the event thread. keysHeld tracks keys currently down, and the pending
	 * masks collect every press and release since the last latchKeys, so a press and release
	 * within one frame are still seen.
	 */
	private static int keysHeld = 0;
	private static int keysPressedPending = 0;
	private static int keysReleasedPending = 0;
	/**
	 * Per-frame snapshots taken by latchKeys. All isKey* queries read only these, so input stays
	 * fixed for the whole frame.
	 */
	public static int keysPressedLatched = 0;
	private static int keysHeldLatched = 0;
	private static int keysReleasedLatched = 0;
	public static MainCanvas instance;
	private static Screen currentScreen = null;
	/**
	 * Stays true until the first non-logo screen is built, so loadGameAssets loads packs only
	 * once. drawScreen decides whether paint calls the current screen's paint.
	 */
	public static boolean loadPending = true;
	public static boolean drawScreen = true;
	/**
	 * Frame counts for transition types 0 to 6, copied into transitionLength when a transition
	 * starts.
	 */
	private static final byte[] transitionSteps = { 8, 10, 10, 8, 8, 16, 16 };
	private static boolean screenChangePending = false;
	private static boolean subScreenPending = false;
	private static int nextScreen = 0;
	private static int nextSubScreenArg = 0;
	private static boolean useRandomTransition = false;
	public static boolean transitioning = false;
	/**
	 * Type -2 picks a random type at each start. Type -1 keeps the previous length and ends at
	 * once through paint's default case.
	 */
	private static int transitionType = 6;
	/**
	 * 0 uncovers the new screen and 1 covers the old one before a switch. While it is 1 the loop
	 * skips currentScreen.update.
	 */
	private static int transitionDirection;
	private static int transitionLength = 16;
	private static int transitionSpeed = 1;
	private static int transitionColor = 0xFF000000;
	private static int transitionFrame;
	private static boolean loadingActive = false;
	private static int progressShown = 0;
	private static int progressBarX = 0;
	private static int loadingFrame = 0;
	private static int centerX;
	private static int centerY;
	public static int menuX;
	public static int menuY;
	private static int menuLayout;
	/**
	 * menuIds[g] is the item id whose selection opens group g, and a negative entry matches no
	 * item built here. Group 0 holds the single item 0, which equals menuIds[1], so selecting it
	 * opens group 1.
	 */
	private static byte[] menuIds = { -1, 0, 7, -2 };
	public static byte[][] menuItems;
	private static byte menuStart;
	private static SpriteSet loadingSprites;
	private static SpriteSet menuSprites;
	private static SpriteSet cursorSprites;
	private static int cursorFrame;
	private static SpriteSet bannerSprites;
	private static SpriteSet decorSprites;
	public static SpriteSet borderSprites;
	private static TextFrame infoLabel = null;
	private static byte currentGroup;
	private static byte currentItem;
	private static byte targetGroup;
	private static byte targetItem;
	public static byte menuState = 0;
	public static byte menuPrevState = 0;
	private static boolean menuDirty = false;
	/**
	 * Ring angles use 1/64-degree units: 360<<6 = 23040 is a full turn and 11520 is a half turn.
	 * ringOffset is the screen angle of the front slot. The radii animate between 0 and -3200 or
	 * 3200.
	 */
	private static int ringOffset = 17280;
	private static int ringAngle = 0;
	private static int ringRadiusX = 0;
	private static int ringRadiusY = 0;
	/**
	 * Counts frames spent at zero radius in state 4 before the group switch.
	 */
	private static byte settleCount;

	/**
	 * Zeroes table t and sets its strings to empty. For table 0 it then writes defaults: byte 0 =
	 * 2 (the level runAction maps to volume 66), byte 1 = 1 and byte 3 = 1.
	 */
	public static void resetValues(int t) {
		for (int i = 0; i < intCounts[t]; i++)
			intValues[t][i] = 0;
		for (int i = 0; i < shortCounts[t]; i++)
			shortValues[t][i] = 0;
		for (int i = 0; i < byteCounts[t]; i++)
			byteValues[t][i] = 0;
		for (int i = 0; i < stringCounts[t]; i++)
			stringValues[t][i] = "";
		switch (t) {
		case 0:
			setByte( 0, 2 );
			setByte( 1, 1 );

			setByteValue( 0, 3, 1 );

			break;
		}
	}

	/**
	 * Reads values in the order ints, shorts, bytes, strings, mirroring saveValues. Table 1 uses
	 * record 1 plus byte 2 clamped to 0..2, so byte 2 = 5 reads record 3. Returns false if the
	 * record is absent or a read fails. On a failed read, values read before the error stay
	 * overwritten.
	 */
	public static boolean loadValues(int t) {
		int record = t;
		if (t == 1)
			record += GameUtil.clamp(getByte( 2 ), 0, 3 - 1);
		byte[] data;
		if ((data = GameUtil.readRecord(record)) == null)
			return false;
		try {
			DataInputStream ds = new DataInputStream(new ByteArrayInputStream(
					data));
			for (int i = 0; i < intCounts[t]; i++)
				intValues[t][i] = ds.readInt();
			for (int i = 0; i < shortCounts[t]; i++)
				shortValues[t][i] = ds.readShort();
			for (int i = 0; i < byteCounts[t]; i++)
				byteValues[t][i] = ds.readByte();
			for (int i = 0; i < stringCounts[t]; i++)
				stringValues[t][i] = ds.readUTF();
			ds.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Writes in the same order loadValues reads, so any change to order or counts must be made in
	 * both. An IOException drops the write without notice.
	 */
	public static void saveValues(int t) {
		int record = t;
		if (t == 1)
			record += GameUtil.clamp(getByte( 2 ), 0, 3 - 1);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		DataOutputStream ds = new DataOutputStream(os);
		try {
			for (int i = 0; i < intCounts[t]; i++)
				ds.writeInt(intValues[t][i]);
			for (int i = 0; i < shortCounts[t]; i++)
				ds.writeShort(shortValues[t][i]);
			for (int i = 0; i < byteCounts[t]; i++)
				ds.writeByte(byteValues[t][i]);
			for (int i = 0; i < stringCounts[t]; i++)
				ds.writeUTF(stringValues[t][i]);
			ds.close();
			byte[] data = os.toByteArray();
			os.close();
			GameUtil.writeRecord(record, data);
		} catch (IOException e) {
		}
	}

	/**
	 * If table 0 cannot be loaded, the defaults are written straight back so the record exists
	 * next time.
	 */
	private static void initValues() {
		if (!loadValues(0)) {
			resetValues(0);
			saveValues(0);
		}
	}

	private static void saveDefaults() {
		saveValues(0);
	}

	private static void setByteValue(int t, int i, int v) {
		byteValues[t][i] = (byte) v;
	}

	private static int getIntValue(int i) {
		return intValues[0][i];
	}

	private static void setIntValue(int i, int v) {
		intValues[0][i] = v;
	}

	public static byte getByte(int i) {
		return byteValues[0][i];
	}

	public static void setByte(int i, int v) {
		byteValues[0][i] = (byte) v;
	}

	public static int getSecondIntValue(int i) {
		return intValues[1][i];
	}

	public static void setSecondIntValue(int i, int v) {
		intValues[1][i] = v;
	}

	public static byte getSecondByte(int i) {
		return byteValues[1][i];
	}

	public static void setSecondByte(int i, int v) {
		byteValues[1][i] = (byte) v;
	}

	/**
	 * Gives each key its own bit. The MIDP codes for '0'..'9' (48..57) map to bits 0..9, '#' to
	 * bit 10 and '*' to bit 11, and the listed negative device codes map to bits 12..22. Any other
	 * code gives 0 and so changes no mask.
	 */
	private static final int keyToMask(int keyCode) {
		switch (keyCode) {
		case 35:
			return 1 << 10;
		case 42:
			return 1 << 11;
		case 48:
			return 1 << 0;
		case 49:
			return 1 << 1;
		case 50:
			return 1 << 2;
		case 51:
			return 1 << 3;
		case 52:
			return 1 << 4;
		case 53:
			return 1 << 5;
		case 54:
			return 1 << 6;
		case 55:
			return 1 << 7;
		case 56:
			return 1 << 8;
		case 57:
			return 1 << 9;
		case -8:
			return 1 << 21;
		case -6:
			return 1 << 16;
		case -7:
			return 1 << 17;
		case -5:
			return 1 << 18;
		case -4:
			return 1 << 15;
		case -1:
			return 1 << 12;
		case -3:
			return 1 << 14;
		case -2:
			return 1 << 13;
		case -10:
			return 1 << 19;
		case -11:
			return 1 << 20;
		case -50:
			return 1 << 22;
		default:
			return 0;
		}
	}

	/**
	 * Synchronized with latchKeys because key events arrive on the event thread while the loop
	 * reads on its own thread.
	 */
	public final synchronized void keyPressed(int keyCode) {
		int mask = keyToMask(keyCode);
		keysPressedPending |= mask;
		keysHeld |= mask;
	}

	public final synchronized void keyReleased(int keyCode) {
		int mask = keyToMask(keyCode);
		keysReleasedPending |= mask;
		keysHeld &= ~mask;
	}

	public final void pointerPressed(int x, int y) {
	}

	public final void pointerReleased(int x, int y) {
	}

	public final void pointerDragged(int x, int y) {
	}

	/**
	 * Copies and clears the pending masks in one synchronized step. The held mask is not cleared
	 * because it follows keys still physically down.
	 */
	private final synchronized void latchKeys() {
		keysPressedLatched = keysPressedPending;
		keysHeldLatched = keysHeld;
		keysReleasedLatched = keysReleasedPending;
		keysPressedPending = 0;
		keysReleasedPending = 0;
	}

	/**
	 * Drops all key state. It is used while transitioning or loading and on resume, so input from
	 * those periods is never acted on.
	 */
	private static final void clearKeys() {
		keysReleasedLatched = keysHeldLatched = keysPressedLatched = keysReleasedPending = keysHeld = keysPressedPending = 0;
	}

	public static final boolean isKeyPressed(int mask) {
		return (keysPressedLatched & mask) != 0;
	}

	public static final boolean isKeyReleased(int mask) {
		return (keysReleasedLatched & mask) != 0;
	}

	public static final boolean isKeyHeld(int mask) {
		return (keysHeldLatched & mask) != 0;
	}

	/**
	 * True if the key was pressed this frame or is still held.
	 */
	public static final boolean isKeyActive(int mask) {
		return ((keysPressedLatched | keysHeldLatched) & mask) != 0;
	}

	public static final void fillScreen(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(GameUtil.offsetX, GameUtil.offsetY, GameUtil.width,
				GameUtil.height);
	}

	private static void setScreenClip(Graphics g) {
		g.setClip(GameUtil.offsetX, GameUtil.offsetY, GameUtil.width,
				GameUtil.height);
	}

	public MainCanvas() {
		init();
	}

	/**
	 * Runs its loading at most once. The three loading-bar images are loaded first because the
	 * thread started by startLoading paints them.
	 */
	private static void loadGameAssets() {
		if (!loadPending)
			return;
		GameUtil.loadPak("/loading.pak", 0, 0, 0);
		GameUtil.loadPak("/loading.pak");
		loadingSprites = new SpriteSet();
		for (int i = 0; i < 3; i++)
			loadingSprites.add(GameUtil.loadImage(i));
		GameUtil.closePak();
		// From here the pack loading runs on this thread while run() animates the bar.
		startLoading();
		GameUtil.progress = 5;
		initValues();
		// Increments int 0 of table 0 and forces byte 0 into 0..3 through the 8..11 range. For
		// example, a stored 7 gives clamp(15, 8, 11) - 8 = 3. The result is then saved.
		setIntValue(0, getIntValue(0) + 1);
		setByte( 0, GameUtil.clamp(8 + getByte( 0 ), 8, 11) - 8 );
		saveValues(0);
		GameUtil.progress += 8;
		// The last two numbers of each call chain contiguously from 8 to 100, continuing the
		// progress value of 13 set just above.
		GameUtil.loadPak("/sound.pak", 0, 8, 15);
		GameUtil.loadPak("/config.pak", 0, 15, 20);
		GameUtil.loadPak("/gameconfig", 1, 20, 22);
		GameUtil.loadPak("/img.pak", 0, 22, 60);
		GameUtil.loadPak("/menu.pak", 0, 60, 70);
		GameUtil.loadPak("/cover.pak", 0, 70, 80);
		GameUtil.loadPak("/else.pak", 0, 80, 85);
		GameUtil.loadPak("/selectimg.pak", 0, 85, 90);
		GameUtil.loadPak("/selectspr.pak", 0, 90, 95);
		GameUtil.loadPak("/talk.pak", 0, 95, 100);
	}

	/**
	 * Keeps the largest width and height ever reported. Because the drawing size is then set equal
	 * to that maximum, both centering offsets come out 0 here.
	 */
	public final synchronized void sizeChanged(int width, int height) {
		GameUtil.maxWidth = Math.max(GameUtil.maxWidth, width);
		GameUtil.maxHeight = Math.max(GameUtil.maxHeight, height);
		GameUtil.width = GameUtil.maxWidth;
		GameUtil.height = GameUtil.maxHeight;
		GameUtil.offsetX = GameUtil.maxWidth - GameUtil.width >> 1;
		GameUtil.offsetY = GameUtil.maxHeight - GameUtil.height >> 1;
	}

	public final void setArg(int arg) {
	}

	/**
	 * Registers this instance for startLoading and queues the logo screen. No screen is current
	 * yet, so switchScreen starts no covering transition and the switch applies on the first
	 * frame.
	 */
	public final void init() {
		System.gc();
		instance = this;
		switchScreen(1);
	}

	/**
	 * Loops on the calling thread until GameUtil.exitRequested. Each frame it applies pending
	 * screen changes, latches or clears keys, updates the screen, repaints, then sleeps the rest
	 * of frameDelay: with 66 ms and 20 ms of work it sleeps 46 ms. A frame that runs too long only
	 * yields. Any exception ends the loop.
	 */
	public final void update() {
		Display.getDisplay(GameUtil.midlet).setCurrent(this);
		sizeChanged(getWidth(), getHeight());
		try {
			while (!GameUtil.exitRequested) {
				long frameStart = System.currentTimeMillis();
				updateScreen();
				if (transitioning || loadingActive)
					clearKeys();
				else
					latchKeys();
				// Screen logic is frozen during a covering transition and while loading is shown,
				// so it cannot act on a screen about to be replaced.
				if (!transitioning || transitionDirection != 1) {
					if (!loadingActive) {
						currentScreen.update();
					}
				}
				if (drawScreen || transitioning) {
					repaint();
					serviceRepaints();
				}
				GameUtil.frameCounter++;
				long elapsed;
				if ((elapsed = System.currentTimeMillis() - frameStart) < GameUtil.frameDelay)
					Thread.sleep(GameUtil.frameDelay - elapsed);
				else
					Thread.yield();
			}
			Sound.stop();
		} catch (Exception e) {
		}
	}

	public static final void setTransition(int type) {
		useRandomTransition = type == -2;
		transitionType = type;
	}

	/**
	 * Number of transition frames advanced per painted frame, never below 1.
	 */
	public static final void setTransitionSpeed(int speed) {
		transitionSpeed = Math.max(1, speed);
	}

	/**
	 * Does nothing while a transition runs, so a requested switch waits until the covering
	 * transition has been painted to its end. It then frees cached data and menu sprites, builds
	 * the requested screen and starts an uncovering transition. Any id other than 1, 2, 6 or 10
	 * saves table 0 and requests exit.
	 */
	private static final void updateScreen() {
		if (transitioning)
			return;
		if (screenChangePending) {
			GameUtil.clearCache();
			releaseMenu();
			screenChangePending = false;
			currentScreen = null;
			GameUtil.frameDelay = 66;
			drawScreen = true;
			// The logo screen is built without loading assets. Every other id calls
			// loadGameAssets, which returns at once after its first run.
			if (nextScreen != 1)
				loadGameAssets();
			switch (nextScreen) {
			case 1:
				currentScreen = new LogoScreen();
				break;
			case 2:
				currentScreen = new GameScreen();
				break;
			case 6:
				currentScreen = new GameScreen2();
				break;
			case 10:
				currentScreen = new SelectScreen();
				break;
			default:
				saveDefaults();
				GameUtil.exitRequested = true;
				// Setting transitioning makes the remaining frames clear keys and skip
				// updateScreen while the loop ends.
				transitioning = true;
				return;
			}
			if (nextScreen != 1)
				loadPending = false;
			startTransition(0);
		} else if (subScreenPending) {
			subScreenPending = false;
			GameUtil.frameDelay = 66;
			drawScreen = true;
			currentScreen.setArg(nextSubScreenArg);
			currentScreen.init();
			startTransition(0);
		}
	}

	/**
	 * Only records the request. updateScreen applies it on a later frame, after any covering
	 * transition started here.
	 */
	public static final void switchScreen(int screenId) {
		screenChangePending = true;
		nextScreen = screenId;
		if (currentScreen != null)
			startTransition(1);
	}

	public static final void showSubScreen(int arg) {
		subScreenPending = true;
		nextSubScreenArg = arg;
		startTransition(1);
	}

	/**
	 * A random type is drawn fresh at each start. Type -1 leaves transitionLength at its last
	 * value.
	 */
	private static final void startTransition(int direction) {
		transitionDirection = direction;
		transitioning = true;
		transitionFrame = 0;
		if (useRandomTransition)
			transitionType = GameUtil.randomInt(0, 6);
		if (transitionType != -1)
			transitionLength = transitionSteps[transitionType];
	}

	/**
	 * Resets the bar, which starts 12 px left of the screen, and starts run() on a new thread. It
	 * then forces one paint so the loading view appears before pack loading blocks this thread.
	 */
	private static void startLoading() {
		GameUtil.progress = 0;
		progressShown = 0;
		progressBarX = -12;
		loadingFrame = 0;
		loadingActive = true;
		new Thread(instance).start();
		instance.repaint();
		instance.serviceRepaints();
	}

	/**
	 * The bar advances only while progressBarX*100 < progressShown*width. With width 240 and 50%
	 * shown, it moves 4 px every 6 frames until x reaches 120. Sprites 0 and 1 alternate every 3
	 * frames, with sprite 1 drawn 3 px higher. Image 2 is cropped to the bar's x to draw the
	 * filled part.
	 */
	private static void paintLoading(Graphics g) {
		fillScreen(g, 0xFF000000);
		if (progressBarX * 100 < progressShown * GameUtil.width) {
			loadingFrame++;
			if (loadingFrame % 6 == 3)
				progressBarX += 4;
		}
		if (loadingFrame % 6 < 3)
			loadingSprites.draw(g, 0, GameUtil.offsetX + progressBarX,
					GameUtil.offsetY + (GameUtil.height >> 1));
		else
			loadingSprites.draw(g, 1, GameUtil.offsetX + progressBarX,
					GameUtil.offsetY + (GameUtil.height >> 1) - 3);
		GameUtil.drawRegion(g, loadingSprites.images[2], 0, 0, Math.max(0,
				progressBarX), loadingSprites.height(2),
				GameUtil.offsetX, GameUtil.offsetY + (GameUtil.height >> 1) + 4);
	}

	/**
	 * Eases progressShown toward GameUtil.progress by a quarter of the gap, at least 1, and never
	 * past it. Shown 20 with progress 40 gives 25, then 28. The loop ends when paint clears
	 * loadingActive once the bar passes the screen width.
	 */
	public final void run() {
		long frameStart = System.currentTimeMillis();
		while (loadingActive) {
			progressShown += Math.max(1, (GameUtil.progress - progressShown) >> 2);
			if (progressShown > GameUtil.progress)
				progressShown = GameUtil.progress;
			repaint();
			serviceRepaints();
			try {
				long elapsed = System.currentTimeMillis() - frameStart;
				Thread.sleep(Math.max(1L, GameUtil.frameDelay - elapsed));
			} catch (InterruptedException e) {
			}
			frameStart = System.currentTimeMillis();
		}
	}

	/**
	 * Blacks out margins when the drawing area is smaller than the canvas. It then draws either
	 * the loading bar, or the screen plus the transition overlay. Each painted frame adds
	 * transitionSpeed to transitionFrame, and the transition ends on the frame painted at frame >=
	 * length.
	 */
	public final void paint(Graphics g) {
		if (GameUtil.height < GameUtil.maxHeight) {
			g.setClip(0, 0, GameUtil.maxWidth, GameUtil.maxHeight);
			g.setColor( 0xFF000000 );
			int margin = GameUtil.maxHeight - GameUtil.height >> 1;
			g.fillRect(0, 0, GameUtil.maxWidth, margin);
			g.fillRect(0, GameUtil.height + margin, GameUtil.maxWidth, margin);
			if (GameUtil.width < GameUtil.maxWidth) {
				int side = GameUtil.maxWidth - GameUtil.width >> 1;
				g.fillRect(0, margin, side, GameUtil.height);
				g.fillRect(side + GameUtil.width, margin, side,
						GameUtil.height);
			}
		}
		setScreenClip(g);
		if (loadingActive) {
			paintLoading(g);
			if (progressBarX >= GameUtil.width)
				loadingActive = false;
		} else {
			if (currentScreen != null && drawScreen)
				currentScreen.paint(g);
			if (!transitioning)
				return;
			// After the first covering frame the screen is no longer painted; only the overlay is
			// drawn.
			if (transitionDirection == 1)
				drawScreen = false;
			switch (transitionType) {
			// Fills a grid of 16-px cells, each with a centered square. Uncovering with length 8
			// at frame 4 gives a size of 16*4/8 = 8, inset by (16-8)/2 = 4.
			case 0: {
				int size = transitionDirection == 0 ? 16 * (transitionLength - transitionFrame) / transitionLength
						: 16 * transitionFrame / transitionLength;
				for (int y = GameUtil.maxHeight / 16; y >= 0; y--)
					for (int x = GameUtil.maxWidth / 16; x >= 0; x--)
						GameUtil.fillRect(g, x * 16 + (16 - size) / 2, y * 16
								+ (16 - size) / 2, size, size, transitionColor);
				break;
			}
			// Draws bars from the top and bottom, each reaching half the height at full cover.
			case 1: {
				int height = transitionDirection == 0 ? GameUtil.maxHeight
						* (transitionLength - transitionFrame)
						/ (transitionLength << 1) : GameUtil.maxHeight
						* transitionFrame / (transitionLength << 1);
				GameUtil.fillRect(g, 0, 0, GameUtil.maxWidth, height,
						transitionColor);
				GameUtil.fillRect(g, 0, GameUtil.maxHeight - height,
						GameUtil.maxWidth, height, transitionColor);
				break;
			}
			// Draws side bars that each reach half the width at full cover.
			case 2: {
				int width = transitionDirection == 0 ? GameUtil.maxWidth
						* (transitionLength - transitionFrame)
						/ (transitionLength << 1) : GameUtil.maxWidth
						* transitionFrame / (transitionLength << 1);
				GameUtil.fillRect(g, 0, 0, width, GameUtil.maxHeight,
						transitionColor);
				GameUtil.fillRect(g, GameUtil.maxWidth - width, 0, width,
						GameUtil.maxHeight, transitionColor);
				break;
			}
			// Puts the computed alpha into the top byte and keeps the RGB. When uncovering it
			// falls from 255 toward 0.
			case 3: {
				int alpha = transitionDirection == 0 ? 255
						* (transitionLength - transitionFrame) / transitionLength : 255
						* transitionFrame / transitionLength;
				GameUtil.fillRect(g, 0, 0, GameUtil.maxWidth,
						GameUtil.maxHeight, alpha << 24 | transitionColor
								& 0xFFFFFF);
				break;
			}
			// Draws a centered ellipse up to 3/2 of the canvas size. Uncovering shrinks it and
			// covering grows it.
			case 4: {
				int w, h;
				if (transitionDirection == 0) {
					w = GameUtil.maxWidth * 3 * (transitionLength - transitionFrame)
							/ (transitionLength << 1);
					h = GameUtil.maxHeight * 3 * (transitionLength - transitionFrame)
							/ (transitionLength << 1);
				} else {
					w = GameUtil.maxWidth * 3 * transitionFrame
							/ (transitionLength << 1);
					h = GameUtil.maxHeight * 3 * transitionFrame
							/ (transitionLength << 1);
				}
				g.setColor(transitionColor);
				g.fillArc(GameUtil.maxWidth - w >> 1,
						GameUtil.maxHeight - h >> 1, w, h, 0, 360);
				break;
			}
			// Band i starts moving i frames after band 0 and crosses its height over length minus
			// bands frames. One extra band covers the remainder when the height is not a multiple
			// of 10, and the loop runs to bands inclusive. Height 208 gives 20-px bands, 11 bands
			// and divisor 16 - 11 = 5.
			case 5: {
				int bands = 10;
				int bandHeight;
				if ((bandHeight = GameUtil.maxHeight / 10) * 10 < GameUtil.maxHeight)
					bands++;
				for (int i = 0; i <= bands; i++) {
					int offset = bandHeight * (transitionFrame - i)
							/ (transitionLength - bands);
					if (transitionDirection == 0)
						GameUtil.fillRect(g, 0, i * bandHeight + offset,
								GameUtil.maxWidth, bandHeight - offset,
								transitionColor);
					else
						GameUtil.fillRect(g, 0, i * bandHeight,
								GameUtil.maxWidth, offset, transitionColor);
				}
				break;
			}
			// Uses the same staggered scheme as type 5, with vertical bands across the width.
			case 6: {
				int bands = 10;
				int bandWidth;
				if ((bandWidth = GameUtil.maxWidth / 10) * 10 < GameUtil.maxWidth)
					bands++;
				for (int i = 0; i <= bands; i++) {
					int offset = bandWidth * (transitionFrame - i)
							/ (transitionLength - bands);
					if (transitionDirection == 0)
						GameUtil.fillRect(g, i * bandWidth + offset, 0,
								bandWidth - offset, GameUtil.maxHeight,
								transitionColor);
					else
						GameUtil.fillRect(g, i * bandWidth, 0, offset,
								GameUtil.maxHeight, transitionColor);
				}
				break;
			}
			// Unknown types, including -1, end the transition on this frame.
			default:
				transitionFrame = transitionLength;
				break;
			}
			if (transitionFrame >= transitionLength)
				transitioning = false;
			else
				transitionFrame += transitionSpeed;
		}
	}

	public final void hideNotify() {
		Sound.pauseAll();
		GameUtil.paused = true;
		if (currentScreen != null)
			currentScreen.hideNotify();
	}

	/**
	 * Clears keys so presses made while hidden are not acted on after resume.
	 */
	public final void showNotify() {
		Sound.resumeAll();
		clearKeys();
		if (currentScreen != null)
			currentScreen.showNotify();
	}

	/**
	 * Places the menu and loads its images. Group 0 starts in state 0 with only a highlight, and
	 * any other group starts in state 3 with the ring opening. When the range is positive,
	 * progress grows by 5%, 30%, 30% and 30% of it, then is set to progressEnd to absorb rounding.
	 * A range of 10 adds 0, 3, 3, 3 and then jumps to the end.
	 */
	public static void setupMenu(int group, int progressStart,
			int progressEnd, int layout) {
		// advance the loading progress in steps only when a range was given
		int progressRange;
		boolean trackProgress = (progressRange = progressEnd - progressStart) > 0;
		if (trackProgress)
			GameUtil.progress += 5 * progressRange / 100;
		menuState = group == 0 ? (byte) 0 : (byte) 3;
		centerX = GameUtil.offsetX + (GameUtil.width >> 1);
		centerY = GameUtil.offsetY + (GameUtil.height >> 1);
		if (group == 0) {
			menuX = GameUtil.offsetX + (GameUtil.width >> 1);
			// Anchors group 0 at y 146 of a 220-high layout centered on screen. For height 208 the
			// shift is (220-208)>>1 = 6, which gives offsetY + 140.
			menuY = GameUtil.offsetY - (220 - GameUtil.height >> 1) + 146;
			centerX = menuX;
			centerY = menuY;
		} else {
			menuX = GameUtil.offsetX + (GameUtil.width >> 1);
			menuY = GameUtil.offsetY + (GameUtil.height >> 1);
		}
		menuLayout = layout;
		// The layout sets the ring's front angle: 17280 is 270°, 5760 is 90°, 11520 is 180° and 0
		// is 0°. The same value is the draw transform for items and decides which keys step
		// forward or back.
		switch (layout) {
		case Sprite.TRANS_NONE:
			ringOffset = 17280;
			break;
		case Sprite.TRANS_ROT180:
			ringOffset = 5760;
			break;
		case Sprite.TRANS_ROT90:
			ringOffset = 11520;
			break;
		case Sprite.TRANS_ROT270:
			ringOffset = 0;
			break;
		}
		// Every item that is not selected shows this one random cursor frame for the life of the
		// menu.
		cursorFrame = GameUtil.randomInt(0, 3);
		menuStart = (byte) group;
		currentGroup = menuStart;
		currentItem = 0;
		targetGroup = menuStart;
		targetItem = 0;
		if (trackProgress)
			GameUtil.progress += 30 * progressRange / 100;
		GameUtil.loadPak("/menu.pak");
		menuSprites = new SpriteSet();
		for (int i = 0; i < 18; i++)
			menuSprites.add(GameUtil.loadImage(1 + i));
		cursorSprites = new SpriteSet();
		for (int i = 0; i < 4; i++)
			cursorSprites.add(GameUtil.loadImage(19 + i));
		bannerSprites = new SpriteSet();
		for (int i = 0; i < 2; i++)
			bannerSprites.add(GameUtil.loadImage(23 + i));
		decorSprites = new SpriteSet();
		decorSprites.add(GameUtil.loadImage(0));
		GameUtil.closePak();
		if (trackProgress)
			GameUtil.progress += 30 * progressRange / 100;
		GameUtil.loadPak("/else.pak");
		borderSprites = new SpriteSet();
		for (int i = 0; i < 4; i++)
			borderSprites.add(GameUtil.loadImage(32 + i));
		GameUtil.closePak();
		if (trackProgress)
			GameUtil.progress += 30 * progressRange / 100;
		// One slot per menuIds entry. Slots buildMenuItems leaves unfilled stay null, and
		// navigation skips them.
		menuItems = new byte[menuIds.length][];
		buildMenuItems();
		initInfoLabel();
		if (trackProgress)
			GameUtil.progress = progressEnd;
	}

	/**
	 * Clears the references setupMenu sets. It runs on every screen change, so setupMenu must run
	 * again before the menu is used.
	 */
	public static void releaseMenu() {
		menuSprites = null;
		cursorSprites = null;
		bannerSprites = null;
		decorSprites = null;
		borderSprites = null;
		menuItems = null;
	}

	/**
	 * Case 0 falls into case 1, so start group 0 builds both group 0 and its own list for group 1.
	 * The volume item id is 8 + byte 0, so it shows as 8..11. It is rebuilt after each volume
	 * action to show the new level.
	 */
	private static void buildMenuItems() {
		switch (menuStart) {
		case 0:
			menuItems[0] = new byte[1];
			// group 0 also builds group 1
		case 1:
			if (menuStart == 0) {
				menuItems[1] = new byte[] { 2, (byte) (8 + getByte( 0 )), 5, 6, 17,
						14 };
				return;
			}
			menuItems[1] = new byte[] { 1, 16, 4, (byte) (8 + getByte( 0 )), 5,
					15 };
			break;
		}
	}

	/**
	 * Volume items cycle: 8 sets byte 0 to 1, shown next as item 9; 9 sets 2 (item 10), 10 sets 3
	 * (item 11) and 11 sets 0 (item 8), with volumes 33, 66, 100 and 0. menuDirty makes leaving
	 * the group save table 0. Items 12 and 13 set byte 1 to 1 and 0. Item 14 requests screen 0,
	 * which updateScreen turns into save-and-exit.
	 */
	private static void runAction(int actionId) {
		switch (actionId) {
		case 2:
			break;
		case 5:
			setTransition(6);
			showSubScreen(1);
			break;
		case 6:
			setTransition(6);
			showSubScreen(2);
			break;
		case 7:
			break;
		case 8:
			setByte(0, 1);
			Sound.setVolume(33);
			menuDirty = true;
			buildMenuItems();
			break;
		case 9:
			setByte(0, 2);
			Sound.setVolume(66);
			menuDirty = true;
			buildMenuItems();
			break;
		case 10:
			setByte(0, 3);
			Sound.setVolume(100);
			menuDirty = true;
			buildMenuItems();
			break;
		case 11:
			setByte(0, 0);
			Sound.setVolume(0);
			menuDirty = true;
			buildMenuItems();
			break;
		case 12:
		case 13:
			setByte(1, 13 - actionId);
			menuDirty = true;
			buildMenuItems();
			break;
		case 14:
			switchScreen(0);
			break;
		case 17:
			try {
				GameUtil.midlet.platformRequest(GameUtil.decode(GameUtil
						.loadBytes("/menu.pak", 27)));
			} catch (Exception e) {
			}
			break;
		}
	}

	/**
	 * Visible on 7 of every 10 frames.
	 */
	private static void drawMenuHighlight(Graphics g, int x, int y) {
		if (GameUtil.frameCounter % 10 < 7)
			menuSprites.draw(g, 0, x, y, 0, 0, Sprite.TRANS_NONE, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * The selected item's cursor cycles through frames 0..3, changing every 4 frames.
	 */
	private static void drawMenuItem(Graphics g, int itemId, int x, int y) {
		if (menuItems[currentGroup][currentItem] == itemId)
			cursorSprites.draw(g,
					(GameUtil.frameCounter % 16) / 4, x, y, 0, 0, menuLayout, Graphics.HCENTER | Graphics.VCENTER);
		else
			cursorSprites
					.draw(g, cursorFrame, x, y, 0, 0, menuLayout, Graphics.HCENTER | Graphics.VCENTER);
		menuSprites.draw(g, itemId, x, y, 0, 0, menuLayout, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Rebuilt per menuState. States 1 and 2 create a small-font text frame 40 px narrower and 60
	 * px shorter than the screen, filled from menu.pak entries 26 and 25. State 3 collapses the
	 * ring radii so it grows from the center. Other states leave the label null.
	 */
	public static final void initInfoLabel() {
		infoLabel = null;
		switch (menuState) {
		case 0:
			break;
		case 1:
			GameUtil.setFontSize(Font.SIZE_SMALL);
			infoLabel = new TextFrame(0, GameUtil.width - 40,
					GameUtil.height - 20 - 40, -1, 0xFF000000, 0, 0);
			infoLabel.setText(GameUtil.decode(GameUtil.loadBytes("/menu.pak",
					26)));
			infoLabel.textColor = 0xFFF2ED34;
			infoLabel.backgroundColor = 0xFF0DC0D5;
			break;
		case 2:
			GameUtil.setFontSize(Font.SIZE_SMALL);
			infoLabel = new TextFrame(2, GameUtil.width - 40,
					GameUtil.height - 20 - 40, -1, 0xFF000000, 0, 0);
			infoLabel.setText(GameUtil.decode(GameUtil
					.loadBytes("/menu.pak", 25)));
			infoLabel.alignment = Graphics.HCENTER | Graphics.VCENTER;
			infoLabel.textColor = 0xFFF2ED34;
			infoLabel.backgroundColor = 0xFF0DC0D5;
			break;
		case 3:
			ringRadiusX = 0;
			ringRadiusY = 0;
			break;
		case 4:
			break;
		}
	}

	/**
	 * Runs one frame of menu logic: state 0 navigates, 1 and 2 show info pages, 3 opens the ring
	 * and 4 closes it before a group change. Returns -1 normally and -2 when backing out of the
	 * starting group. When a selected item opens no group, it runs that item's action and returns
	 * its id.
	 */
	public static int updateMenu() {
		int result = -1;
		switch (menuState) {
		case 0:
			// Back is key bit 17 outside group 0, or a select key (bits 16 or 18, or digit 5) on
			// item 1. Pending setting changes are saved first.
			if (currentGroup != 0 && isKeyPressed( 1 << 17 )
					|| menuItems[currentGroup][currentItem] == 1
					&& isKeyPressed( 5 << 16 | 1 << 5 )) {
				if (menuDirty) {
					menuDirty = false;
					saveValues(0);
				}
				// Finds the item that opens the current group, so the ring closes (state 4) and
				// reopens the parent with that item selected. In the starting group it returns -2
				// instead.
				if (currentGroup != menuStart) {
					boolean found = false;
					for (byte i = 0; i < menuItems.length; i++) {
						if (menuItems[i] == null)
							continue;
						for (byte j = 0; j < menuItems[i].length; j++) {
							if (menuItems[i][j] != menuIds[currentGroup])
								continue;
							targetGroup = i;
							targetItem = j;
							found = true;
							break;
						}
						if (found)
							break;
					}
					settleCount = 0;
					menuState = 4;
				} else
					result = -2;
			} else if (isKeyPressed( 5 << 16 | 1 << 5 )
					|| (currentGroup == 0 && isKeyPressed( -1 ))) {
				boolean found = false;
				for (byte i = 0; i < menuIds.length; i++) {
					if (menuItems[currentGroup][currentItem] != menuIds[i]
							|| menuItems[i] == null)
						continue;
					targetGroup = i;
					targetItem = 0;
					found = true;
					break;
				}
				if (found) {
					if (currentGroup != 0) {
						settleCount = 0;
						menuState = 4;
					} else {
						ringRadiusX = 0;
						ringRadiusY = 0;
						currentItem = targetItem;
						currentGroup = targetGroup;
						menuState = 3;
					}
				} else {
					result = menuItems[currentGroup][currentItem];
					runAction(result);
				}
			} else if (isKeyPressed( 15 << 12 | 1 << 8 | 1 << 6 | 1 << 4 | 1 << 2 )) {
				switch (menuLayout) {
				case Sprite.TRANS_NONE:
					if (isKeyPressed( 1 << 15 | 1 << 6 )) {
						currentItem--;
						if (currentItem < 0)
							currentItem = (byte) (menuItems[currentGroup].length - 1);
					} else if (isKeyPressed( 1 << 14 | 1 << 4 )) {
						currentItem++;
						if (currentItem >= menuItems[currentGroup].length)
							currentItem = 0;
					}
					break;
				case Sprite.TRANS_ROT180:
					if (isKeyPressed( 1 << 14 | 1 << 4 )) {
						currentItem--;
						if (currentItem < 0)
							currentItem = (byte) (menuItems[currentGroup].length - 1);
					} else if (isKeyPressed( 1 << 15 | 1 << 6 )) {
						currentItem++;
						if (currentItem >= menuItems[currentGroup].length)
							currentItem = 0;
					}
					break;
				case Sprite.TRANS_ROT90:
					if (isKeyPressed( 1 << 13 | 1 << 8 )) {
						currentItem--;
						if (currentItem < 0)
							currentItem = (byte) (menuItems[currentGroup].length - 1);
					} else if (isKeyPressed( 1 << 12 | 1 << 2 )) {
						currentItem++;
						if (currentItem >= menuItems[currentGroup].length)
							currentItem = 0;
					}
					break;
				case Sprite.TRANS_ROT270:
					if (isKeyPressed( 1 << 12 | 1 << 2 )) {
						currentItem--;
						if (currentItem < 0)
							currentItem = (byte) (menuItems[currentGroup].length - 1);
					} else if (isKeyPressed( 1 << 13 | 1 << 8 )) {
						currentItem++;
						if (currentItem >= menuItems[currentGroup].length)
							currentItem = 0;
					}
					break;
				}
			}
			// Turns the ring toward the selected item's angle by the shorter way. Item 2 of 6
			// gives (720<<6)/6 = 7680. Each step is a quarter of delta clamped to 256..960,
			// snapping when within 256, so a delta of 7680 moves 960 per frame.
			int newAngle = (currentItem * 360 << 6)
					/ menuItems[currentGroup].length;
			int delta = newAngle - ringAngle;
			if (delta > 11520)
				delta -= 23040;
			else if (-delta > 11520)
				delta += 23040;
			if (Math.abs(delta) <= 256) {
				ringAngle = newAngle;
				break;
			} else if (delta >= 0) {
				ringAngle += Math.min(Math.max(delta * 16 / 64, 256), 960);
				if (ringAngle >= 23040)
					ringAngle -= 23040;
			} else {
				ringAngle += Math.max(Math.min(delta * 16 / 64, -256), -960);
				if (ringAngle < 0)
					ringAngle += 23040;
			}
			break;
		// The label scrolls or animates, and key bit 17 requests sub-screen 3.
		case 1:
		case 2:
			infoLabel.update();
			if (isKeyPressed( 1 << 17 )) {
				showSubScreen(3);
				break;
			}
			break;
		// Spins 960 units (15°) per frame while the radii move toward -3200 and 3200 by 21/64 of
		// the gap, kept within 64..320; from 0 that is 320. It moves to state 0 only with both
		// radii full and the selected item less than half a turn ahead.
		case 3:
			ringAngle += 960;
			if (ringAngle >= 23040)
				ringAngle -= 23040;
			int angleAhead;
			if ((angleAhead = (currentItem * 360 << 6)
					/ menuItems[currentGroup].length - ringAngle) < 0)
				angleAhead += 23040;
			if (ringRadiusX == -320 * 10 && ringRadiusY == 320 * 10
					&& angleAhead < 11520) {
				menuState = 0;
				break;
			} else {
				ringRadiusX -= Math.min(
						Math.max((ringRadiusX + 320 * 10) * 21 / 64, 64),
						320);
				if (ringRadiusX < -320 * 10)
					ringRadiusX = -320 * 10;
				ringRadiusY += Math.min(
						Math.max((320 * 10 - ringRadiusY) * 21 / 64, 64), 320);
				if (ringRadiusY > 320 * 10)
					ringRadiusY = 320 * 10;
			}
			break;
		// Spins and shrinks both radii to 0 by the same rule. It then waits until settleCount
		// reaches 3, the fourth frame at zero, before moving the cursor to the target. Any group
		// other than 0 reopens through state 3.
		case 4:
			ringAngle += 960;
			if (ringAngle >= 23040)
				ringAngle -= 23040;
			if (ringRadiusX == 0 && ringRadiusY == 0) {
				if (settleCount >= 3) {
					currentItem = targetItem;
					currentGroup = targetGroup;
					if (currentGroup != 0)
						menuState = 3;
					else
						menuState = 0;
				}
				settleCount++;
				break;
			} else {
				ringRadiusX += Math.min(
						Math.max((0 - ringRadiusX) * 21 / 64, 64), 320);
				if (ringRadiusX > 0)
					ringRadiusX = 0;
				ringRadiusY -= Math.min(
						Math.max((ringRadiusY - 0) * 21 / 64, 64), 320);
				if (ringRadiusY < 0)
					ringRadiusY = 0;
				break;
			}
		}
		return result;
	}

	/**
	 * States 1 and 2 draw the frame and banner 0 or 1. The other states draw the ring, or in group
	 * 0 the blinking highlight at its anchor.
	 */
	public static void paintMenu(Graphics g) {
		switch (menuState) {
		case 1:
			paintFrame(g);
			bannerSprites.draw(g, 0, GameUtil.offsetX,
					GameUtil.offsetY + borderSprites.width(1) + 2,
					GameUtil.width, 40 - borderSprites.width(1) - 2, Sprite.TRANS_NONE, Graphics.HCENTER | Graphics.VCENTER);
			return;
		case 2:
			paintFrame(g);
			bannerSprites.draw(g, 1, GameUtil.offsetX,
					GameUtil.offsetY + borderSprites.width(1) + 2,
					GameUtil.width, 40 - borderSprites.width(1) - 2, Sprite.TRANS_NONE, Graphics.HCENTER | Graphics.VCENTER);
			return;
		case 0:
		case 3:
		case 4:
			if (currentGroup != 0) {
				byte[] order = new byte[menuItems[currentGroup].length];
				int angles[] = new int[order.length];
				int nearness[] = new int[order.length];
				for (byte i = 0; i < order.length; i++) {
					order[i] = i;
					// Adding ringOffset puts the item at ringAngle in the layout's front slot.
					// nearness removes the offset, so that item gets the largest cosine and the
					// bubble sort puts it last.
					angles[i] = ((i * 360 << 6) / order.length) - ringAngle + ringOffset;
					nearness[i] = FixedMath.cos(angles[i] - ringOffset);
				}
				// sort back to front so nearer items are drawn last
				for (int i = 1; i < order.length; i++)
					for (int j = 0; j < order.length - i; j++)
						if (nearness[j] > nearness[j + 1]) {
							byte tempOrder = order[j];
							order[j] = order[j + 1];
							order[j + 1] = tempOrder;
							int tempNear = nearness[j];
							nearness[j] = nearness[j + 1];
							nearness[j + 1] = tempNear;
						}
				// Each item sits at the radius times the cosine or sine shifted right by 12.
				// Separate X and Y radii make the ring elliptical.
				for (int i = 0; i < order.length; i++)
					drawMenuItem(g, menuItems[currentGroup][order[i]], menuX
							+ (ringRadiusX * FixedMath.cos(angles[order[i]])
									>> 12), menuY
							+ (ringRadiusY * FixedMath.sin(angles[order[i]])
									>> 12));
			} else
				drawMenuHighlight(g, centerX, centerY);
			break;
		}
	}

	/**
	 * Clears the screen and draws four edges from border image 1 and four corners from image 0
	 * with transforms. It then paints the label inside 20 and 40 px margins that match its size.
	 * The decor bobs by 30° per frame (1920 units), so it repeats every 12 frames.
	 */
	private static final void paintFrame(Graphics g) {
		fillScreen(g, 0xFF000000);
		borderSprites.draw(g, 1, GameUtil.offsetX
				+ borderSprites.width(0), GameUtil.offsetY + 2, Sprite.TRANS_ROT270);
		borderSprites.draw(g, 1, GameUtil.offsetX
				+ borderSprites.width(0), GameUtil.offsetY
				+ GameUtil.height - borderSprites.width(1) - 2, Sprite.TRANS_ROT90);
		borderSprites.draw(g, 1, GameUtil.offsetX + 2,
				GameUtil.offsetY + borderSprites.height(0), Sprite.TRANS_MIRROR);
		borderSprites.draw(g, 1, GameUtil.offsetX + GameUtil.width
				- borderSprites.width(1) - 2, GameUtil.offsetY
				+ borderSprites.height(0), Sprite.TRANS_NONE);
		borderSprites.draw(g, 0, GameUtil.offsetX, GameUtil.offsetY,
				Sprite.TRANS_MIRROR);
		borderSprites.draw(g, 0, GameUtil.offsetX + GameUtil.width
				- borderSprites.width(0), GameUtil.offsetY);
		borderSprites.draw(g, 0, GameUtil.offsetX,
				GameUtil.offsetY + GameUtil.height
						- borderSprites.height(0), Sprite.TRANS_ROT180);
		borderSprites.draw(g, 0, GameUtil.offsetX + GameUtil.width
				- borderSprites.width(0), GameUtil.offsetY
				+ GameUtil.height - borderSprites.height(0), Sprite.TRANS_MIRROR_ROT180);
		infoLabel.paint(g, GameUtil.offsetX + 20, GameUtil.offsetY + 40);
		decorSprites.draw(g, 0, GameUtil.offsetX + 3,
				GameUtil.offsetY + 5 + (FixedMath.sin(GameUtil.frameCounter * 30 << 6) * 3 >> 6),
				GameUtil.width - 6, GameUtil.height - 10, Sprite.TRANS_NONE, Graphics.BOTTOM | Graphics.RIGHT);
	}
}

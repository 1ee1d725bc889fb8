/*
 * Runs a select screen whose five slots sit 72 degrees apart on an ellipse and rotate into place
 * when a neighbouring slot is picked. init reads the saved slot and slot count, then loads sprite
 * data and images from three pak files while raising GameUtil.progress from 10 to 100. Each update
 * drains scrollRemaining by four degrees per frame and reads keys only when no scroll is pending.
 * It also animates sprites and spawns and moves particles for the LED sprites. paint draws the
 * swaying logo, the depth-sorted sprites and, only while idle, the menu overlay for the selected
 * slot.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SelectScreen implements Screen
{

	private int frameCount;

	private int optionCount;

	private SpriteSet backgrounds, icons, digitFont;

	private Sprite2[] sprites;

	private Sprite2 cursor;

	private Sprite2[][] effects;

	private Sprite2 effectProto;

	private Image logo;

	/**
	 * Holds the degrees still to rotate. Positive values turn ring angles down and negative values
	 * turn them up. Zero means idle, which both allows input and shows the menu. It must stay a
	 * multiple of 4 so the per-frame steps land exactly on zero.
	 */
	private short scrollRemaining;

	/**
	 * selected is the slot 0 to 4 that picks the icon and the saved number. scrollBase is the
	 * ring's starting angle, -72 degrees per slot, which brings that slot to the front.
	 */
	private int selected, scrollBase;

	/**
	 * If this is set when the screen is built, the cursor starts in animation 2, and update later
	 * advances one slot by itself and clears the flag.
	 */
	public static boolean transitioning;

	private int centerX, centerY;

	private int swayY, bobY;

	private static final int panelX = GameUtil.viewX, panelY = GameUtil.viewY;

	private static final int panelW = GameUtil.viewWidth, panelH = GameUtil.viewHeight;

	public SelectScreen()
	{
		init();
	}

	public final void init()
	{
		scrollRemaining = 0;
		// Both saved bytes are read before loadResources because the layout depends on them.
		selected = MainCanvas.getSecondByte(0);
		optionCount = MainCanvas.getSecondByte(2);

		// For example, selected 2 gives -144, so type 2 starts at -144 + 20 + 144 = 20 degrees,
		// the spot type 0 takes when selected is 0.
		scrollBase = -selected * 72;

		GameUtil.progress = 10;
		loadResources();
		GameUtil.progress = 100;
	}

	private final void loadResources()
	{
		GameUtil.loadPak("/selectspr.pak");
		byte[][] allData = new byte[24][];
		int i = 0;

		while (i < allData.length)
		{
			allData[i] = GameUtil.readData(i);

			// Spreads the progress value from 10 to 40 over the 24 reads: i = 0 gives 10 and i =
			// 23 gives 10 + 30*23/23 = 40.
			GameUtil.progress = 10 + 30 * i / (allData.length - 1);

			i++;
		}
		GameUtil.closePak();

		GameUtil.progress = 40;

		backgrounds = new SpriteSet();
		icons = new SpriteSet();
		digitFont = new SpriteSet();

		GameUtil.loadPak("/selectimg.pak");

		i = 46;
		while (i <= 49)
		{
			backgrounds.add(GameUtil.loadImage(i));
			i++;
		}
		i = 41;
		while (i <= 45)
		{
			// There are five icons, one per slot, indexed by selected in paintMenu.
			icons.add(GameUtil.loadImage(i));
			i++;
		}

		GameUtil.progress = 50;

		i = 31;
		while (i <= 40)
		{
			digitFont.add(GameUtil.loadImage(i));
			i++;
		}

		logo = GameUtil.loadImage(30);

		GameUtil.progress = 60;

		centerX = panelW >> 1;
		// Subtracting before the shift gives the logo's top when it is centred in the lower two
		// thirds, plus 48. With panelH 300 and a logo 100 high: 100 + (200 - 100)/2 + 48 = 198.
		centerY = (panelH / 3) + ((panelH * 2 / 3) - logo.getHeight() >> 1) + 48;

		sprites = new Sprite2[0];

		byte type = 0;
		while (type < allData.length)
		{
			// Each of the 24 blobs takes its index as its type. Types 16 and 17 are templates:
			// only their copies, one per reachable slot, are added.
			Sprite2 spr = Sprite2.load(allData[type]);
			spr.type = type;

			if (spr.type != 16 && spr.type != 17)
			{
				addSprite(spr);
			}

			layoutSprite(spr);

			type++;
		}

		// These blobs are read before closePak, from the same pak as the images. Their Sprite2
		// objects are then built while img.pak is open.
		byte arrowData[] = GameUtil.readData(52);
		byte ledData[] = GameUtil.readData(51);
		byte proto[] = GameUtil.readData(50);
		GameUtil.closePak();

		GameUtil.progress = 70;

		GameUtil.loadPak("/img.pak");
		cursor = Sprite2.load(arrowData);
		Sprite2 led = Sprite2.load(ledData);
		effectProto = Sprite2.load(proto);
		GameUtil.closePak();

		GameUtil.progress = 80;

		cursor.type = 100;
		// Laying out type 100 also adds the cursor to sprites. The LED template itself is never
		// added, only its copies.
		layoutSprite(cursor);
		led.type = 101;
		layoutSprite(led);

		GameUtil.progress = 90;

		initEffectLists();
	}

	private final void initEffectLists()
	{
		// There is one particle list per LED frame index, so an LED copy's frameIndex must stay
		// below 5.
		effects = new Sprite2[5][];
		int i = 0;

		while (i < effects.length)
		{
			effects[i] = new Sprite2[0];
			i++;
		}
	}

	private final void addSprite(Sprite2 spr)
	{
		int index = sprites.length;
		sprites = Sprite2.resize(sprites, index, 1);
		sprites[index] = spr;
	}

	/**
	 * For ring sprites this stores the angle, x radius and y radius in ints, then places them.
	 * Other types get fixed positions or horizontal speeds. Angles wrap inside FixedMath.sin, so
	 * type 11 at scrollBase + 72*5 sits at the same spot as scrollBase.
	 */
	private final void layoutSprite(Sprite2 spr)
	{
		int startAngle;

		switch (spr.type)
		{

			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			{
				startAngle = scrollBase + 20 + 72 * (spr.type - 0);

				spr.ints = new int[3];
				spr.ints[0] = startAngle;
				spr.ints[1] = 72;
				spr.ints[2] = 39;

				positionSprite(spr);

				break;

			}

			case 5:
			{
				spr.setPos(centerX << 6, centerY << 6);
				break;

			}

			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			{
				startAngle = scrollBase - 20 + 72 * (spr.type - 6);

				spr.ints = new int[3];
				spr.ints[0] = startAngle;
				spr.ints[1] = 48;
				spr.ints[2] = 26;

				positionSprite(spr);

				break;

			}
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			{
				startAngle = scrollBase + 0 + 72 * (spr.type - 6);

				spr.ints = new int[3];
				spr.ints[0] = startAngle;
				spr.ints[1] = 62;
				spr.ints[2] = 33;

				positionSprite(spr);

				break;

			}
			case 16:
			{
				spr.ints = new int[3];
				spr.ints[0] = scrollBase + 30;
				spr.ints[1] = 62;
				spr.ints[2] = 33;

				// Copies are spaced 72 degrees apart, starting 30 degrees past scrollBase. The
				// template keeps its own ints but is not added.
				for (int i = 0; i < optionCount; i++)
				{
					Sprite2 dupe;
					dupe = spr.copy();
					dupe.ints[0] = scrollBase + 30 + 72 * i;
					positionSprite(dupe);

					addSprite(dupe);
				}

				break;

			}

			case 17:
			{
				spr.ints = new int[3];
				spr.ints[0] = 46;
				spr.ints[1] = 62;
				spr.ints[2] = 33;

				for (int i = 0; i < optionCount; i++)
				{
					Sprite2 dupe;
					dupe = spr.copy();
					dupe.ints[0] = scrollBase + 46 + 72 * i;
					positionSprite(dupe);

					addSprite(dupe);
				}

				break;

			}

			case 18:
			{
				spr.ints = new int[3];
				spr.ints[0] = -55;
				spr.ints[1] = 88;
				spr.ints[2] = 48;
				positionSprite(spr);

				Sprite2 dupe;

				dupe = spr.copy();
				// A mirrored copy at 30 degrees pairs with the original at -55 on the same 88 by
				// 48 ellipse.
				dupe.ints[0] = 30;
				dupe.turn(Sprite.TRANS_MIRROR);

				positionSprite(dupe);
				addSprite(dupe);

				break;

			}
			case 19:
			{
				spr.ints = new int[3];
				spr.ints[0] = 155;
				spr.ints[1] = 88;
				spr.ints[2] = 48;
				positionSprite(spr);

				break;

			}

			case 20:
			{
				// Types 20 and 23 drift right and types 21 and 22 drift left. Their rows sit 72
				// pixels above and below the centre, and at a third and two thirds of the upper
				// row's height.
				spr.setPos(-spr.offsetX << 6, (centerY - 72) << 6);
				spr.vx = 128;
				break;

			}
			case 21:
			{
				spr.setPos((panelW - spr.offsetX - spr.width()) << 6, (centerY + 72) << 6);
				spr.vx = -128;
				break;

			}
			case 22:
			{
				spr.setPos((panelW - spr.offsetX - spr.width()) << 6, ((centerY - 72) * 2 / 3) << 6);
				spr.vx = -64;
				break;

			}
			case 23:
			{
				spr.setPos(-spr.offsetX << 6, ((centerY - 72) / 3) << 6);
				spr.vx = 64;
				break;

			}
			case 100:
			{
				spr.ints = new int[3];
				spr.ints[0] = 0;
				spr.ints[1] = 64;
				spr.ints[2] = 34;
				positionSprite(spr);
				// update waits for this animation to finish before the automatic step.
				if (transitioning)
				{
					spr.setAnim(2, 0);
				}

				addSprite(cursor);

				break;

			}
			case 101:
			{
				spr.ints = new int[3];
				spr.ints[0] = 0;
				spr.ints[1] = 72;
				spr.ints[2] = 39;

				for (int i = 0; i < optionCount; i++)
				{

					Sprite2 dupe;
					dupe = spr.copy();
					// Each LED copy shares the ellipse and +20 offset of types 0 to 4, so it
					// follows slot i. Its frame i names its particle list.
					dupe.ints[0] = scrollBase + 20 + 72 * i;
					dupe.setAnim(0, i);
					positionSprite(dupe);

					addSprite(dupe);
				}

				break;

			}

		}
	}

	/** Places the sprite on an ellipse around the center: params hold the angle and the x and y radius. */
	private final void positionSprite(Sprite2 spr)
	{
		// sin and cos return 64 for 1.0, so radius times sin is already in 1/64 pixels. Angle 0
		// places the sprite at the lowest, front-most point of the ellipse.
		spr.setPos((centerX << 6) + spr.ints[1] * FixedMath.sin(spr.ints[0] << 6),

		(centerY << 6) + spr.ints[2] * FixedMath.cos(spr.ints[0] << 6));

	}

	public final void update()
	{
		if (!MainCanvas.transitioning) Sound.play(9);

		if (scrollRemaining > 0)
		{
			final int scrollSpeed = 4;
			// A 72-degree scroll at 4 degrees per frame takes 18 frames.
			scrollSprites(-scrollSpeed);
			scrollRemaining -= scrollSpeed;
			if (scrollRemaining == 0)
			{
				cursor.setAnim(0, 0);

			}
		} else
		{
			if (scrollRemaining < 0)
			{
				final int scrollSpeed = 4;
				scrollSprites(scrollSpeed);
				scrollRemaining += scrollSpeed;
				if (scrollRemaining == 0)
				{
					cursor.setAnim(0, 0);

				}
			}
		}

		// Once both the canvas transition and the cursor animation have ended, the selection
		// advances with a wrap at 5 and a 72-degree scroll starts.
		if (transitioning)
		{
			if (!MainCanvas.transitioning)
			{
				if (cursor.isFinished())
				{
					selected = (selected + 1) % 5;

					scrollRemaining = 72;
					cursor.setAnim(1, 0);
					if (cursor.facing == Sprite.TRANS_MIRROR)
					{
						cursor.turn(Sprite.TRANS_MIRROR);
					}

					transitioning = false;
				}
			}
		} else
		{
			handleInput();

			// The cursor is animated here because updateSprite skips type 100.
			if (cursor.status != 2) cursor.advanceAnim();
		}

		for (int i = 0; i < sprites.length; i++)
		{
			updateSprite(sprites[i]);
		}

		updateEffects();

		frameCount++;
	}

	private final void handleInput()
	{

		// Keys are read only when idle, so every scroll completes its 72 degrees before the next
		// one can start.
		if (scrollRemaining == 0)
		{
			if (MainCanvas.isKeyActive(327712))
			{
				MainCanvas.setTransition(6);
				MainCanvas.switchScreen(6);
				Sound.stop();
				MainCanvas.setSecondByte(0, selected);
				MainCanvas.setSecondByte(1, 0);
				MainCanvas.setSecondByte(4, 6);
				MainCanvas.saveValues(1);

			} else
			{
				if (MainCanvas.isKeyActive(131072))
				{
					MainCanvas.setTransition(6);
					MainCanvas.switchScreen(2);

				} else
				{
					int newSelected;
					if (MainCanvas.isKeyActive(16400))
					{
						// Moving left wraps through 5: from slot 0 the new slot is 4, which is
						// accepted only when optionCount is 5.
						newSelected = (selected - 1 + 5) % 5;
						if (newSelected + 1 <= optionCount)
						{
							selected = newSelected;
							scrollRemaining = -72;
							cursor.setAnim(1, 0);
							if (cursor.facing == Sprite.TRANS_NONE)
							{
								cursor.turn(Sprite.TRANS_MIRROR);
							}
						}
					} else
					{
						if (MainCanvas.isKeyActive(32832))
						{
							// Moving right accepts a value equal to optionCount, then wraps. With
							// optionCount 5, slot 4 goes to 0; with optionCount 3, slot 2 goes to
							// 3.
							newSelected = selected + 1;

							if (newSelected <= optionCount)
							{
								selected = newSelected % 5;
								scrollRemaining = 72;
								cursor.setAnim(1, 0);
								if (cursor.facing == Sprite.TRANS_MIRROR)
								{
									cursor.turn(Sprite.TRANS_MIRROR);
								}
							}
						}
					}
				}
			}
		}
	}

	private final void scrollSprites(int scrollSpeed)
	{

		for (int i = 0; i < sprites.length; i++)
		{
			// Only ring sprites rotate. The centre sprite 5, the side pieces 18 and 19, drifters
			// 20 to 23 and the cursor keep their place.
			switch (sprites[i].type)
			{

				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
				case 101:
				{
					sprites[i].ints[0] += scrollSpeed;
					positionSprite(sprites[i]);
					break;

				}
			}
		}
	}

	private final void updateSprite(Sprite2 spr)
	{

		switch (spr.type)
		{
			case 20:
			case 23:
			{
				spr.step();

				if (spr.x + spr.offsetX > panelW)
				{
					// Keeping fy holds the row height while x jumps back past the left edge.
					spr.setPos((-spr.offsetX - spr.width()) << 6, spr.fy);
				}
				break;
			}
			case 21:
			case 22:
			{
				spr.step();

				if (spr.x + spr.offsetX + spr.width() < 0)
				{
					spr.setPos((panelW + spr.offsetX + spr.width()) << 6, spr.fy);
				}
				break;
			}

			case 100:
			{
				break;
			}
			case 101:
			{
				if (frameCount % 3 == 0)
				{
					// Every third frame, one particle starts at a random point inside the LED's
					// first hitbox. The << 6 applies after both sums, so the whole pixel position
					// becomes fixed point.
					addEffect(spr.frameIndex, spr.x + spr.hitbox.x(0) + GameUtil.randomInt(0, spr.hitbox.width(0)) << 6, spr.y + spr.hitbox.y(0) + GameUtil.randomInt(0, spr.hitbox.height(0)) << 6);
				}
				break;
			}
			default:
			{
				spr.advanceAnim();
				break;
			}
		}
	}

	private final void addEffect(int group, int x, int y)
	{
		Sprite2 spr = effectProto.copy();
		spr.setPos(x, y);
		spr.setAnim(GameUtil.randomInt(0, 2), 0);
		spr.vy = GameUtil.randomInt(128, 256);

		int effectIndex = effects[group].length;
		effects[group] = Sprite2.resize(effects[group], effectIndex, 1);
		effects[group][effectIndex] = spr;
	}

	private final void updateEffects()
	{
		// Walking backwards lets resize remove entry j without skipping the entry after it.
		for (int i = effects.length - 1; i >= 0; i--)
		{
			for (int j = effects[i].length - 1; j >= 0; j--)
			{
				// Summed over frames, these differences telescope to 4 times sin(20 × timer
				// degrees), a sideways sway that repeats every 18 frames.
				effects[i][j].vx = 4 * (FixedMath.sin(20 * 64 * effects[i][j].timer) - FixedMath.sin(20 * 64 * (effects[i][j].timer - 1)));
				effects[i][j].step();
				effects[i][j].timer++;

				if (effects[i][j].isFinished())
				{
					effects[i] = Sprite2.resize(effects[i], j, -1);
				}
			}
		}
	}

	public final void paint(Graphics g)
	{
		// The 512 step is 8 degrees per frame, an 8-pixel swing every 45 frames. The bobY step is
		// 15 degrees, 4 pixels over 24 frames.
		swayY = FixedMath.sin(frameCount * 512) * 8 >> 6;
		bobY = FixedMath.sin(frameCount * 960) * 4 >> 6;

		GameUtil.fillRect(g, panelX, panelY, panelW, panelH, 0xff659cff);

		GameUtil.drawImage(g, logo, panelX, panelY + swayY + (panelH / 3), panelW, panelH * 2 / 3, 0,
				Graphics.HCENTER | Graphics.VCENTER);

		paintSprites(g);
		paintMenu(g);
	}

	private void paintSprites(Graphics gr)
	{

		// Neighbours are swapped by fy so sprites lower on screen are painted later, over
		// those above them.
		for (int i = 0; i < sprites.length - 1; i++)
		{
			for (int j = 0; j < sprites.length - i - 1; j++)
			{
				if (sprites[j].fy > sprites[j + 1].fy)
				{
					Sprite2 spr = sprites[j];
					sprites[j] = sprites[j + 1];
					sprites[j + 1] = spr;
				}
			}
		}

		for (int i = 0; i < sprites.length; i++)
		{
			if (sprites[i].type >= 20 && sprites[i].type <= 23)
			{
				sprites[i].paint(gr, panelX, panelY, 0);
			} else
			{
				if (sprites[i].type == 101)
				{
					sprites[i].paint(gr, panelX, panelY + swayY + bobY, 0);

					// Each LED's particles are drawn right after it, without sway, so they share
					// its depth slot.
					Sprite2[] fx = effects[sprites[i].frameIndex];
					for (int j = 0; j < fx.length; j++)
					{
						fx[j].paint(gr, panelX, panelY, 0);
					}
				} else

				{
					sprites[i].paint(gr, panelX, panelY + swayY, 0);
				}
			}
		}
	}

	private void paintMenu(Graphics g)
	{

		if (scrollRemaining == 0)
		{
			GameUtil.drawImage(g, backgrounds.images[0], panelX, panelY + 4, panelW, panelH, 0, Graphics.HCENTER
					| Graphics.TOP);

			GameUtil.drawImage(g, icons.images[selected], panelX, panelY + 2, panelW, backgrounds.height(0), 0,
					Graphics.HCENTER | Graphics.VCENTER);

			// The saved int at 1 + selected is the slot's number. Its banner and digits appear
			// only when it is positive.
			if (MainCanvas.getSecondIntValue(1 + selected) > 0)
			{
				GameUtil.drawImage(g, backgrounds.images[1], panelX, panelY + panelH - 4 - (backgrounds.height(1) << 1), panelW,
						backgrounds.height(1), 0, Graphics.HCENTER | Graphics.VCENTER);

				GameUtil.drawNumber(g, digitFont, '0', 1, String.valueOf(MainCanvas
						.getSecondIntValue(1 + selected)), panelX, panelY + panelH - 2
						- backgrounds.height(1), panelW, backgrounds.height(1), Graphics.HCENTER | Graphics.VCENTER);
			}

			backgrounds.draw(g, 2, panelX, panelY, panelW, panelH, 0, Graphics.LEFT
					| Graphics.BOTTOM);

			backgrounds.draw(g, 3, panelX, panelY, panelW, panelH, 0, Graphics.RIGHT
					| Graphics.BOTTOM);
		}
	}

	public final void setArg(int keyCode)
	{

	}

	public final void hideNotify()
	{

	}

	public final void showNotify()
	{

	}
}

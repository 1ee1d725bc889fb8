/*
 * Runs the title screen. It has a menu where a hero sprite walks straight and then circles a
 * corner point around the menu centre, a three-slot selection list, and an info page shown before
 * a new game starts in an empty slot when MainCanvas byte 4 is non-zero. The constructor loads art
 * and text from cover.pak, sounds from sound.pak if none are loaded yet, and the hero from
 * img.pak, then reads every slot into options. Each tick, update first copies nextMode into mode,
 * then handles input for that mode and may set nextMode or switch screens; paint draws whatever
 * mode holds. The selected slot lives in MainCanvas byte 2, which buildOptions overwrites while it
 * works and then restores.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen implements Screen {
	
	private static final byte MODE_MENU = 0;
	private static final byte MODE_SELECT = 1;
	private static final byte MODE_HELP = 2;
	
	/**
	 * paint draws mode; update only writes nextMode and copies it into mode at the start of the
	 * next tick, so a mode change shows one tick later.
	 */
	private int mode = MODE_MENU;
	private int nextMode = MODE_MENU;
	/**
	 * 0 while choosing a slot; 1 or 2 selects the upper or lower entry drawn by drawMenu for an
	 * occupied slot.
	 */
	private byte focus = 0;
	/**
	 * Images 0 and 1 of cover.pak, drawn by drawMenu as the two entry backgrounds.
	 */
	private SpriteSet menuIcons;
	private Image background;
	/**
	 * Images 4 to 8 of cover.pak, cycled as animation frames in paint.
	 */
	private SpriteSet iconSet;
	private Sprite2 hero;
	
	/**
	 * The hero has one flag byte, which holds its motion phase: straightPhase while moving straight,
	 * circlePhase while circling a corner.
	 */
	private static final byte FLAG_COUNT = 1;
	private static byte flagSize = FLAG_COUNT;
	private static byte flagIndex = 0;
	
	/**
	 * Indices into hero.ints. Timer and angle are advanced per tick; radius is set once in the
	 * constructor.
	 */
	private static final int TIMER_IDX = 0;
    private static final int RADIUS_IDX = 1;
    private static final int START_X_IDX = 2;
    private static final int START_Y_IDX = 3;
    private static final int ANGLE_IDX = 4;
    private static final int STATE_COUNT = 5;
	private static int stateCount = STATE_COUNT;
	private static int timerIndex = TIMER_IDX;
    private static int radiusIndex = RADIUS_IDX;
    private static int startXIndex = START_X_IDX;
    private static int startYIndex = START_Y_IDX;
    private static int angleIndex = ANGLE_IDX;
    
	private static final byte STRAIGHT_PHASE = 0;
    /**
     * The straight phase moves walkStep pixels per tick (shifted by 6 into 1/64 units) until the
     * timer reaches 72, so 36 ticks. Circling adds orbitStep to both angle and timer until the
     * timer reaches 90, so 10 ticks.
     */
    private static final byte WALK_STEP = 2;
    private static final byte ORBIT_STEP = 9;
	private static byte straightPhase = STRAIGHT_PHASE;
    private static byte circlePhase = 1;
    private static byte walkStep = WALK_STEP;
    private static byte orbitStep = ORBIT_STEP;
    
	/**
	 * Lines of data record 10, split on newlines; indices 0 to 13 are read here.
	 */
	public String[] texts;
	public TextFrame hud;
	/**
	 * One entry per save slot: null for an empty slot, otherwise six strings laid out by
	 * drawSlotText as two rows of three cells.
	 */
	public String[][] options = new String[3][];
	
	public GameScreen() {
		// The background is composed once: image 2 is centred, then image 3 is drawn over it
		// bottom-aligned, so paint only blits a single image.
		background = GameUtil.createImage(GameUtil.viewWidth, GameUtil.viewHeight);
		GameUtil.loadPak("/cover.pak");
		GameUtil.drawImage(background.getGraphics(),
			     GameUtil.loadImage(2), 0, 0, GameUtil.viewWidth, GameUtil.viewHeight, Sprite.TRANS_NONE, Graphics.HCENTER | Graphics.VCENTER
		);
		
		GameUtil.drawImage(background.getGraphics(),
			     GameUtil.loadImage(3), 0, 0, GameUtil.viewWidth, GameUtil.viewHeight, Sprite.TRANS_NONE, Graphics.HCENTER | Graphics.BOTTOM
		);
		
		texts = GameUtil.split(GameUtil.decode(GameUtil.readData(10)), '\n');
		
		menuIcons = new SpriteSet();
		
		for (int i = 0; i < 2; i++) {
            menuIcons.add(GameUtil.loadImage(i));
        }
		
		byte[] heroData = null;
		
		iconSet = new SpriteSet();
        for (int i = 0; i < 5; i++) {
            iconSet.add(GameUtil.loadImage(0x0004 + i));
        }
		
		// The hero's bytes are read while cover.pak is still open, but the sprite is only built
		// later, after img.pak is loaded.
		heroData = GameUtil.readData(9);
		
		GameUtil.closePak();
		
		// Sounds are loaded only when the list is empty, so building this screen again keeps the
		// loaded sounds.
		if (Sound.sounds.length == 0) {
			GameUtil.loadPak("/sound.pak");
			for (int i = 0; i < 9; i++) {
				// Sounds 0 and 1 get (1, 1), sounds 4 and 6 get (0, -1), and every other index,
				// including the default branch, gets (0, 1).
				switch (i) {
					default :
					case 2 :
					case 3 :
					case 5 :
					case 7 :
					case 8 :
						Sound.configure(i, 0, 1);
						break;
					
					case 0 :
					case 1 :
						Sound.configure(i, 1, 1);
						break;
					
					case 4 :
					case 6 :
						Sound.configure(i, 0, -1);
						break;
				}
			}
				
			// Runs after the loop, so sound 0 ends up with (1, -1) rather than the (1, 1) the loop
			// gave it.
			Sound.configure(0, 1, -1);
			GameUtil.closePak();
            
			int vol = 0;
			// Maps stored level 0..3 to 0, 33, 66 or 100 percent; any other value leaves vol at 0.
			switch (MainCanvas.getByte(0)) {
				case 0:	
					vol = 0;
					break;
					
				case 1:
					vol = 33;
					break;
					
				case 2:
					vol = 66;
					break;
					
				case 3:
					vol = 100;
					break;
			}
				
			Sound.setVolume(vol);
		}
        
		// Passes the saved progress and 100 only while a load is pending; otherwise both are 0.
		MainCanvas.setupMenu(0, MainCanvas.loadPending ? GameUtil.progress : 0, MainCanvas.loadPending ? 100 : 0, 0);
		GameUtil.loadPak("/img.pak");
		hero = Sprite2.load(heroData);
        
		GameUtil.closePak();
		
		// Position is in 1/64 pixel units. With menuX 120, x is 83 px, so 5312. y puts the
		// sprite's height and anchor above menuY - 41.
		hero.setPos(
			(MainCanvas.menuX - 36 - 1) << 6,
			(MainCanvas.menuY - 42 -
                hero.sheet.height(0) - hero.sheet.getAnchorY(0) + 1) << 6
		);
		
		hero.data = new byte[flagSize];
		// The hero starts in the straight phase with timer, start point and angle all zero.
		hero.data[flagIndex] = straightPhase;
        
		hero.ints = new int[stateCount];
        
		hero.ints[timerIndex] = 0;
		// Orbit radius in pixels, clearing the sprite's anchor plus height by 6: anchor 10 and
		// height 20 give 36.
		hero.ints[radiusIndex] = hero.sheet.getAnchorY(0)	+ hero.sheet.height(0) + 6;
        hero.ints[startXIndex] = 0;
        hero.ints[startYIndex] = 0;
        hero.ints[angleIndex] = 0;
		
		// Needs texts, which are loaded above, to build the slot labels.
		buildOptions();
		
		GameUtil.setFontSize(Font.SIZE_SMALL);
		
		// The text frame spans the view minus twice the border sprite width horizontally, and the
		// view minus the footer and twice that width vertically.
		hud = new TextFrame(0, (GameUtil.viewWidth - (MainCanvas.borderSprites.width(0) << 1)),
			      (GameUtil.viewHeight - GameUtil.footerHeight - (MainCanvas.borderSprites.width(0) << 1)),
			      0xFFFFFFFF,
			      0xFF000000,
			      0,
			      Graphics.VCENTER
		);
		
		// With byte 4 at 1 the number shown is 2 + 5 + 1 = 8. That is the one-based form of the 2
		// + byte4 * 5 stored in second byte 3 when a new game starts, matching how drawSlot shows
		// that value plus one.
		hud.setText(texts[10]
			     + MainCanvas.getByte(4)
			     + texts[11]
			     + texts[12]
			     + (2 + (MainCanvas.getByte(4)* 5)+1)
			     + texts[13]);
		
	}
	
	
	/**
	 * Fills options for slots 0 to 2. It points byte 2 at each slot before loading slot values,
	 * and a slot whose load fails is reset and saved, so it reads as empty. Byte 2 is restored at
	 * the end so the player's selection is kept.
	 */
	private void buildOptions() {
		byte keep = MainCanvas.getByte(2);
		
		for (int i = 0; i < 3; i++) {
			MainCanvas.setByte(2, i);
            
			if (!MainCanvas.loadValues(1)) {
				MainCanvas.resetValues(1);
				MainCanvas.saveValues(1);
			}
			
			// A slot counts as empty when second bytes 2 and 1 are both at most zero. Otherwise
			// cells 0 and 2 of the first row stay blank, and cell 1 shows texts[4] with bytes 0
			// and 1 plus one, joined by a full-width hyphen. For example, bytes 0 and 2 give
			// "texts[4]:1 －3".
			options[i] = (
                (MainCanvas.getSecondByte(2) <= 0)
                    && (MainCanvas.getSecondByte(1) <= 0)
				? null
				: new String[] {
                    "",
                    texts[4]
                        + ":"
                        + (MainCanvas.getSecondByte(0) + 1)
                        + " \uff0d"
                        + (MainCanvas.getSecondByte(1) + 1),
                    "",
                    texts[5]
                        + ":"
                        + (MainCanvas.getSecondByte(3) + 1),
                    texts[6]
                        + ":"
                        + MainCanvas.getSecondIntValue(6),
                    texts[7]
                        + ":"
                        + MainCanvas.getSecondByte(2)
			});
		}
		
		MainCanvas.setByte(2, keep);
	}
	
	/**
	 * Sets the current and previous menu state together, so the menu starts with no pending state
	 * change.
	 */
	public final void setArg(int i) {
		MainCanvas.menuPrevState = (byte)i;
		MainCanvas.menuState = MainCanvas.menuPrevState;
	}
	
	public final void hideNotify() {}
	
	public final void init() {
		MainCanvas.initInfoLabel();
	}
	
	public final void showNotify() {}
	
	public final void update() {
		// Sound 9 is requested on every tick except while a transition runs.
		if (MainCanvas.transitioning) {
            
		} else {
			Sound.play(9);
		}
		
		// The pending mode is applied here, before any input is handled this tick.
		switch (mode = nextMode) {
            case MODE_MENU :
                hero.advanceAnim();
                
                if (hero.data[flagIndex] == straightPhase) {
                    // Only facings 0, 3, 5 and 6 move the sprite. Any other facing leaves the
                    // position unchanged while the timer still counts.
                    switch (hero.facing) {
                        case 0:
                            hero.move((walkStep << 6), 0);
                            break;
                            
                        case 3:
                            hero.move((-walkStep << 6), 0);
                            break;
                            
                        case 5:
                            hero.move(0, (walkStep << 6));
                            break;
                            
                        case 6:
                            hero.move(0, (-walkStep << 6));
                            break;
                    }
                    
                    hero.ints[timerIndex] += walkStep;
                    
                    if (hero.ints[timerIndex] >= 72) {
                        hero.data[flagIndex] = circlePhase;
                        hero.ints[timerIndex] = 0;
                        
                        hero.setAnim(circlePhase, 0);
                        
                        // The corner point to circle is offset 36 px from the menu centre on both
                        // axes, on the side the hero was heading.
                        switch (hero.facing) {
                            case 0:
                                hero.ints[startXIndex] = MainCanvas.menuX + 36;
                                hero.ints[startYIndex] = MainCanvas.menuY - 36;
                                break;
                                
                            case 3:
                                hero.ints[startXIndex] = MainCanvas.menuX - 36;
                                hero.ints[startYIndex] = MainCanvas.menuY + 36;
                                break;
                                
                            case 5:
                                hero.ints[startXIndex] = MainCanvas.menuX + 36;
                                hero.ints[startYIndex] = MainCanvas.menuY + 36;
                                break;
                                
                            case 6:
                                hero.ints[startXIndex] = MainCanvas.menuX - 36;
                                hero.ints[startYIndex] = MainCanvas.menuY - 36;
                                break;
                        }
                    }
                } else {
                    // The angle is never reset, so each corner continues from where the previous
                    // circle ended.
                    hero.ints[angleIndex] += orbitStep;
                    
                    // circle around the corner point, in 1/64 pixel units
                    int rx = (hero.ints[startXIndex] << 6)
                                  + FixedMath.sin(hero.ints[angleIndex] << 6) * hero.ints[radiusIndex];
                    
                    int ry = (hero.ints[startYIndex] << 6)
                                  - FixedMath.cos(hero.ints[angleIndex] << 6) * hero.ints[radiusIndex];
                    
                    hero.setPos(rx, ry);
                    
                    hero.ints[timerIndex] += orbitStep;
                    
                    // After 10 ticks of 9 the hero turns and goes back to walking straight, with
                    // the timer cleared.
                    if (hero.ints[timerIndex] >= 90) {
                        hero.turn(5);
                        
                        hero.data[flagIndex] = straightPhase;
                        hero.ints[timerIndex] = 0;
                        
                        hero.setAnim(straightPhase, 0);
                    }
				}
                
                // A menu result of 2 opens slot selection on the next tick.
                switch (MainCanvas.updateMenu()) {
                    case 2 :
                        nextMode = MODE_SELECT;
                        break;
                }
                break;
                
            case MODE_SELECT :
                // While choosing a slot, the break at the end of this block skips the entry-menu
                // keys below; those run only for focus 1 or 2.
                if (focus == 0) {
                    if (MainCanvas.isKeyPressed(8448)) {
                        MainCanvas.setByte(2, ((MainCanvas.getByte(2) + 1) % 3));
                        return;
                    } else if (MainCanvas.isKeyPressed(4100)) {
                        // Adding 3 before the modulo keeps the index non-negative: from slot 0, (0
                        // - 1 + 3) % 3 = 2.
                        MainCanvas.setByte(2, ((MainCanvas.getByte(2) - 1 + 3) % 3));
                        return;
                    } else if (MainCanvas.isKeyPressed(327712)) {
                        // Saves set 0 and reloads the selected slot's values, so the checks below
                        // read that slot.
                        MainCanvas.saveValues(0);
                        MainCanvas.loadValues(1);
                        
                        if (options[MainCanvas.getByte(2)] == null) {
                            // An empty slot with byte 4 at zero starts at once with fresh values.
                            // With a non-zero byte 4, the info page is shown first and sets the
                            // same values on confirm.
                            if (MainCanvas.getByte(4) == 0) {
                                MainCanvas.setSecondByte(0, 0);
                                MainCanvas.setSecondByte(1, -1);
                                
                                MainCanvas.setSecondByte(3, 2 + (MainCanvas.getByte(4) * 5));
                                MainCanvas.setSecondByte(4, 6);
                                MainCanvas.setSecondByte(5, 0);
                                
                                MainCanvas.setSecondIntValue(0, 0);
                                MainCanvas.saveValues(1);
                                MainCanvas.switchScreen(10);
                                return;
                            } else {
                                nextMode = MODE_HELP;
                                return;
                            }
                        } else {
                            // An occupied slot with second byte 1 at zero or above offers the
                            // two-entry menu; a negative value goes straight to screen 10.
                            if (MainCanvas.getSecondByte(1) >= 0) {
								focus = 1;
								return;
							} else {
                                MainCanvas.switchScreen(10);
                                return;
                            }
                        }
                    } else if (MainCanvas.isKeyPressed(131072)) {
                        nextMode = MODE_MENU;
                        return;
                    } else if (MainCanvas.isKeyPressed(1)) {
                        // Clears the selected slot, saves it and rebuilds the labels so the list
                        // shows it as empty.
                        MainCanvas.resetValues(1);
                        MainCanvas.saveValues(1);
                        buildOptions();
                        return;
                    }
                    break;
                }
                
                if (MainCanvas.isKeyPressed(12548)) {
                    // Any press of this key flips focus between 1 and 2.
                    focus = (byte)((focus == 1) ? 2 : 1);
                    return;
                } else if (MainCanvas.isKeyPressed(327712)) {
                    // The upper entry switches to screen 6 and stops sound; the lower one switches
                    // to screen 10.
                    if (focus == 1) {
                        MainCanvas.switchScreen(6);
                        Sound.stop();
                        return;
                    } else {
                        MainCanvas.switchScreen(10);
                        return;
                    }
                } else if (MainCanvas.isKeyPressed(131072)) {
                    focus = 0;
                    return;
                }
                break;
                
            case MODE_HELP :
                // The text frame is advanced every tick on this page, before keys are checked.
                hud.update();
                
                if (MainCanvas.isKeyPressed(327712)) {
                    // Writes the same fresh slot values as an empty-slot start with byte 4 at
                    // zero, then saves them before switching.
                    MainCanvas.setSecondByte(0, 0);
                    MainCanvas.setSecondByte(1, -1);
                    
                    MainCanvas.setSecondByte(3, 2 + (MainCanvas.getByte(4) * 5));
                    MainCanvas.setSecondByte(4, 6);
                    MainCanvas.setSecondByte(5, 0);
                    
                    MainCanvas.setSecondIntValue(0, 0);
                    MainCanvas.saveValues(1);
                    
                    MainCanvas.switchScreen(10);
                    return;
                } else if (MainCanvas.isKeyPressed(131072)) {
                    nextMode = MODE_SELECT;
                    return;
                }
                break;
		}
	}
	
	public final void paint(Graphics g) {
        switch (mode) {
            case MODE_MENU :
                // The background, corner icons and hero are drawn only in menu states 0, 3 and 4.
                // The menu itself is painted in every state.
                switch (MainCanvas.menuState) {
                    case 0 :
                    case 3 :
                    case 4 :
                        g.drawImage(background, GameUtil.viewX, GameUtil.viewY,
                                    Graphics.LEFT | Graphics.TOP);
                        
                        // Frame index cycles 0 to 4 over the five icon images.
                        int f = GameUtil.frameCounter % 5;
                        int xx = MainCanvas.menuX;
                        int yy = MainCanvas.menuY;
                        
                        // Four differently flipped copies of the same frame are anchored at
                        // (menuX, menuY) from four sides, giving a symmetric picture around the
                        // menu centre.
                        iconSet.draw(g, f, xx, yy, 0, 0,
                                     Sprite.TRANS_NONE, Graphics.RIGHT | Graphics.BOTTOM);
                        
                        iconSet.draw(g, f, xx, yy, 0, 0,
                                     Sprite.TRANS_MIRROR, Graphics.LEFT | Graphics.BOTTOM);
                        
                        iconSet.draw(g, f, xx, yy, 0, 0,
                                     Sprite.TRANS_MIRROR_ROT180, Graphics.RIGHT | Graphics.TOP);
                        
                        iconSet.draw(g, f, xx, yy, 0, 0,
                                     Sprite.TRANS_ROT180, Graphics.LEFT | Graphics.TOP);
                        
                        hero.paint(g, 0, 0, 0);
                        break;
                }
                
                MainCanvas.paintMenu(g);
                break;
                
            case MODE_SELECT :
                GameUtil.setFontSize(Font.SIZE_SMALL);
                
                // Three equal slots fill the area above the footer. A view height of 320 with a 20
                // px footer gives 100 px each.
                int slotHeight = (GameUtil.viewHeight - GameUtil.footerHeight) / 3;
                
                for (int i = 0; i < 3; i++) {
                    drawSlot(g, i, (MainCanvas.getByte(2) == i), GameUtil.viewX, GameUtil.viewY + (i * (slotHeight)),
                             GameUtil.viewWidth, slotHeight);
                }
                
                // Blackens everything below the three slots, which covers the footer and any
                // remainder left by the division.
                GameUtil.fillRect(g, GameUtil.viewX, GameUtil.viewY + (slotHeight * 3), GameUtil.viewWidth,
                                  (GameUtil.viewHeight - (slotHeight * 3)), 0xFF000000);
                
                // The prompt appears only for an occupied slot while no entry menu is open.
                if (
                    (options[MainCanvas.getByte(2)] != null)
                    && (focus == 0)
                ) {
                    GameUtil.drawTextBox(g, texts[3],
                                         0xFFFF0015, 0xFF82000C, GameUtil.viewX, GameUtil.viewY, GameUtil.viewWidth, GameUtil.viewHeight,
                                         0x100, Graphics.HCENTER | Graphics.BOTTOM);
                }
                
                GameUtil.drawTextBox(g, texts[0],
                                     0xFF00AEEF, 0x5B7F, GameUtil.viewX, GameUtil.viewY, GameUtil.viewWidth, GameUtil.viewHeight,
                                     0x100, Graphics.LEFT | Graphics.BOTTOM);
                GameUtil.drawTextBox(g, texts[1],
                                     0xFF00AEEF, 0x5B7F, GameUtil.viewX, GameUtil.viewY, GameUtil.viewWidth, GameUtil.viewHeight,
                                     0x100, Graphics.RIGHT | Graphics.BOTTOM);
                
                // The two-entry menu is drawn last, over the slot list.
                if (focus != 0) {
                    drawMenu(g);
                }
                break;
                
            case MODE_HELP :
                drawHud(g);
                break;
		}
	}
	
	/**
	 * Draws the info page: black background, a border from border sprites 0 (corners) and 1
	 * (edges) around the area above the footer, the centred text frame, and a black footer with
	 * the two labels.
	 */
	private final void drawHud(Graphics g) {
		MainCanvas.fillScreen(g, 0xFF000000);
		GameUtil.setFontSize(Font.SIZE_SMALL);
		
		int footerH = GameUtil.footerHeight;
		
		MainCanvas.borderSprites.draw(g, 1,
			      GameUtil.viewX + MainCanvas.borderSprites.width(0),
			      GameUtil.viewY + 2,
			      Sprite.TRANS_ROT270
		);
		
		MainCanvas.borderSprites.draw(g, 1,
			      GameUtil.viewX + MainCanvas.borderSprites.width(0),
			      (GameUtil.viewY + GameUtil.viewHeight - MainCanvas.borderSprites.width(1) - 2
				       - footerH),
			      Sprite.TRANS_ROT90
		);
		
		MainCanvas.borderSprites.draw(g, 1,
			      GameUtil.viewX + 2,
			      GameUtil.viewY + MainCanvas.borderSprites.height(0),
			      Sprite.TRANS_MIRROR
		);
		
		MainCanvas.borderSprites.draw(g, 1,
			      GameUtil.viewX + GameUtil.viewWidth - MainCanvas.borderSprites.width(1) - 2,
			      GameUtil.viewY + MainCanvas.borderSprites.height(0),
			      Sprite.TRANS_NONE
		);
		
		MainCanvas.borderSprites.draw(g, 0, GameUtil.viewX, GameUtil.viewY,
			      Sprite.TRANS_MIRROR
		);
		
		MainCanvas.borderSprites.draw(g, 0,
			      (GameUtil.viewX + GameUtil.viewWidth - MainCanvas.borderSprites.width(0)),
			      GameUtil.viewY
		);
		
		MainCanvas.borderSprites.draw(g, 0,
			      GameUtil.viewX,
			      (GameUtil.viewY + GameUtil.viewHeight - MainCanvas.borderSprites.height(0) - footerH),
			      Sprite.TRANS_ROT180
		);
		
		MainCanvas.borderSprites.draw(g, 0,
			      (GameUtil.viewX + GameUtil.viewWidth - MainCanvas.borderSprites.width(0)),
			      (GameUtil.viewY + GameUtil.viewHeight - MainCanvas.borderSprites.height(0) - footerH),
			      Sprite.TRANS_MIRROR_ROT180
		);
		
		// Centres the frame in the area above the footer. A 240 px view with a 200 px frame puts
		// it at viewX + 20.
		hud.paint(g, GameUtil.viewX + ((GameUtil.viewWidth - hud.width) >> 1),
			      GameUtil.viewY + ((GameUtil.viewHeight - footerH - hud.height) >> 1)
		);
		
		// The footer is cleared after the frame is painted, so text overflowing downward is hidden
		// beneath the labels.
		g.setColor(0xFF000000);
		g.fillRect(GameUtil.viewX, (GameUtil.viewY + GameUtil.viewHeight - footerH), GameUtil.viewWidth, footerH);
		
		GameUtil.drawTextBox(g, texts[0],
                             0xFF00AEEF, 0x5B7F, GameUtil.viewX, GameUtil.viewY, GameUtil.viewWidth, GameUtil.viewHeight,
                             0x100, Graphics.LEFT | Graphics.BOTTOM);
		GameUtil.drawTextBox(g, texts[1],
                             0xFF00AEEF, 0x5B7F, GameUtil.viewX, GameUtil.viewY, GameUtil.viewWidth, GameUtil.viewHeight,
                             0x100, Graphics.RIGHT | Graphics.BOTTOM);
	}
	
	
	/**
	 * The highlighted entry uses icon frame 0 and the other uses frame 1: texts[8] sits above the
	 * vertical centre and texts[9] below it, with blue colours for the focused entry and grey for
	 * the other.
	 */
	private final void drawMenu(Graphics g) {
		menuIcons.draw(g, (focus == 1? 0 : 1), GameUtil.viewX,
			      (GameUtil.viewY + (GameUtil.viewHeight >> 1) - menuIcons.height(0)),
			      GameUtil.viewWidth,
			      menuIcons.height(0),
			      Sprite.TRANS_NONE,
			      Graphics.HCENTER | Graphics.VCENTER
		);
		
		menuIcons.draw(g, (focus == 1? 1 : 0), GameUtil.viewX,
			      (GameUtil.viewY + (GameUtil.viewHeight >> 1)),
			      GameUtil.viewWidth,
			      menuIcons.height(0),
			      Sprite.TRANS_NONE,
			      Graphics.HCENTER | Graphics.VCENTER
		);
		
		GameUtil.drawTextBox(g, texts[8],
                             (focus == 1) ? 0xFF045284 : 0xFF777777,
                             (focus == 1) ? 0xFFC7B299 : 0xFF9C9C9C,
                             GameUtil.viewX + ((GameUtil.viewWidth - menuIcons.width(0)) >> 1) + 16,
                             GameUtil.viewY + (GameUtil.viewHeight >> 1) - menuIcons.height(0) + 9,
                             68, 16, 0x100, Graphics.HCENTER | Graphics.VCENTER);
		
		GameUtil.drawTextBox(g, texts[9],
                             (focus != 1) ? 0xFF045284 : 0xFF777777,
                             (focus != 1) ? 0xFFC7B299 : 0xFF9C9C9C,
                             GameUtil.viewX + ((GameUtil.viewWidth - menuIcons.width(0)) >> 1) + 16,
                             GameUtil.viewY + (GameUtil.viewHeight >> 1) + 9, 68, 16, 0x100,
                             Graphics.HCENTER | Graphics.VCENTER);
	}
	
	
	private void drawSlot(Graphics g, int num, boolean selected, int x, int y, int w, int h) {
		drawSlotFrame(g, num, selected, x, y, w, h);
	}
	
	/**
	 * Order matters: black fill, then frame, then text inset 3 px on each side so it sits inside
	 * the border.
	 */
	private void drawSlotFrame(Graphics g, int num, boolean selected, int x, int y, int w, int h) {
		GameUtil.fillRect(g, x, y, w, h, 0xFF000000);
		drawFrame(g, selected, x, y, w, h);
		drawSlotText(g, num, selected, x + 3, y + 3, w - 6, h - 6);
	}
	
	private static void drawFrame(Graphics g, boolean selected, int x, int y, int w, int h) {
		// A selected slot uses border frames 0 and 1, an unselected one frames 2 and 3. The base
		// frame is the corner and base + 1 is the edge.
		int base = (!selected)? 2 : 0;
		
		MainCanvas.borderSprites.draw(g, base + 1,
			      x + MainCanvas.borderSprites.width(0),
			      y + 2,
			      Sprite.TRANS_ROT270
		);
		
		MainCanvas.borderSprites.draw(g, base + 1,
			      x + MainCanvas.borderSprites.width(0),
			      (y + h - MainCanvas.borderSprites.width(1) - 2),
			      Sprite.TRANS_ROT90
		);
		
		MainCanvas.borderSprites.draw(g, base + 1,
			      x + 2,
			      y + MainCanvas.borderSprites.height(0),
			      Sprite.TRANS_MIRROR
		);
		
		MainCanvas.borderSprites.draw(g, base + 1,
			      (x + w - MainCanvas.borderSprites.width(1) - 2),
			      y + MainCanvas.borderSprites.height(0),
			      Sprite.TRANS_NONE
		);
		
		// Corners are drawn after the edges so they cover the edge ends.
		MainCanvas.borderSprites.draw(g, base, x, y,
			      Sprite.TRANS_MIRROR
		);
		
		MainCanvas.borderSprites.draw(g, base,
			      (x + w - MainCanvas.borderSprites.width(0)), y
		);
		
		MainCanvas.borderSprites.draw(g, base,
			      x, (y + h - MainCanvas.borderSprites.height(0)),
			      Sprite.TRANS_ROT180
		);
		
		MainCanvas.borderSprites.draw(g, base,
			      (x + w - MainCanvas.borderSprites.width(0)),
			      (y + h - MainCanvas.borderSprites.height(0)),
			      Sprite.TRANS_MIRROR_ROT180
		);
	}
	
	/**
	 * An empty slot shows texts[2] centred. Otherwise up to six labels fill a three-column,
	 * two-row grid inside padding of 2 px plus the edge sprite width.
	 */
	private void drawSlotText(Graphics g, int num, boolean selected, int x, int y, int w, int h) {
		int color = (selected)? 0xFF00FFFF : 0xFFAAAAAA;
		int outline = (selected)? 0xFF3E8A8A : 0xFF676767;
		
		if (options[num] == null) {
			GameUtil.drawTextBox(g, texts[2], color, outline, x, y, w, h, 256, Graphics.HCENTER | Graphics.VCENTER);
			return;
		}
		
		// With w 234 and an edge width of 4, the padding is 6, the inner width 222, and each cell
		// 74 px wide.
		int pW = 2 + MainCanvas.borderSprites.width(1);
		int pH = pW;
		
		int innerW = w - (pW << 1);
		int innerH = h - (pH << 1);
		int cell = 0;
		int cellW = innerW / 3;
		int cellH = innerH / 2;
		
        for (int r = 0; r < 2; r++) {
            for (int c = 0; c < 3; c++) {
                // Stops drawing once the slot's strings run out, so a shorter array leaves later
                // cells blank.
                if (cell < options[num].length) {
                    GameUtil.drawTextBox(g, options[num][cell++],
                                         color, outline, x + pW + (c * cellW), y + pH + (r * cellH), cellW, cellH,
                                         0x100, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
	}
	
}

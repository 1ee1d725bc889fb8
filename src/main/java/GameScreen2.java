/*
 * Runs one level of a side-scrolling platform game. init reads saved progress through MainCanvas,
 * loads the level and its sorted spawn list and places the player; update advances one frame and
 * paint draws it. Each play frame spawns sprites as the view reaches them, then updates items,
 * enemies, defeated sprites, the player, projectiles, obstacles, props and effects, each in its
 * own Level layer, and finally the camera and health bar. The player, enemies and boss run on
 * state codes kept in their data and ints arrays. The state field chooses between play, dialogue,
 * the boss start, game over and an extra-lives prompt.
 */
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * The class has no superclass and no static imports, so unqualified names such as screenWidth,
 * screenHeight, screenX, dialogHeight, visibleWidth, enemySpeed and bossBarWidth must come from
 * the two implemented interfaces.
 */
public final class GameScreen2 implements Screen, ScreenConstants {
    /**
     * Screen mode that both update and paint read. 0 is normal play, 1 a dialogue or cutscene, and
     * 2 waits for the key that starts the boss fight. 3 follows the loss of the last life, and 4
     * is the same but with a closing dialogue in act 4. 5 to 8 are pages of the extra-lives
     * prompt, and paint draws only the prompt when the value is 5 or more.
     */
    private int state = 0;
    /**
     * Owns the tiles, the templates and the sprite layers. This class uses layer 0 for obstacles,
     * 1 for defeated sprites, 2 for enemies and the boss, 3 for items, 4 for the player, 5 for
     * projectiles, 6 for props and 7 for effects.
     */
    private Level level = new Level();
    /**
     * Taken from level.viewports[0] in initViewport. It is sized by orientation, and its left,
     * top, width, height and posY drive spawning, culling, clamping and the camera.
     */
    private Viewport viewport;
    /**
     * The player is template 0 itself, not a copy. ints[0] holds the single state bit, ints[1] the
     * allowed-move bits, ints[2] the mode bits and ints[3] the ability bits. ints[4] is the feet y
     * before this frame's move, and ints[5] a saved respawn height.
     */
    private Sprite2 player;
    /**
     * Enemy last stomped or hit by a spin or slide. Cleared at the start of every
     * checkEnemyContacts pass, and read by state 512 to snap the player onto its top.
     */
    private Sprite2 stompTarget;
    /**
     * Nearest spin target, chosen in checkEnemyContacts while move 128 is allowed. State 16384
     * steers toward it and falls back to state 256 when it is null.
     */
    private Sprite2 homingTarget;
    /**
     * A type 5 item after pickup. Its data[0] then runs states 2 to 5, it is kept even when
     * offscreen, and using it sends the player into the pull-and-blast states.
     */
    private Sprite2 heldItem;
    /**
     * The lift (type 35) or type 8 enemy the player is standing on. releaseRide turns it loose and
     * clears this.
     */
    private Sprite2 ride;
    /**
     * Sprite 18 from the spawn list. After splitBoss it is one of three copies picked at random.
     * It is set to null when the beaten boss flies off screen, and that null is what lets
     * updateDefeated drop the goal item.
     */
    private Sprite2 boss;
    /**
     * Type 44 marker; when the defeated boss leaves, the goal item is created at its fixed-point
     * position, so it must have been spawned by then.
     */
    private Sprite2 bossDrop;
    /**
     * Indexed by sprite type and filled by initTemplate. Every spawned sprite is a copy() of one
     * of these, so changes made here apply to later copies.
     */
    private Sprite2[] templates;
    private byte[] levelData;
    /**
     * One row per spawn entry: {type, direction, world x, world y, param}, with x and y in pixels.
     * The rows are sorted by x.
     */
    private short[][] spawns;
    /**
     * Two images: index 0 is the HUD frame, and index 1 is the health fill, clipped to healthBar
     * pixels wide.
     */
    private SpriteSet hudFrame;
    /**
     * Eleven images, one more than the ten digits; drawNumber is called with '0' as base, and the
     * stage label uses ':', the character right after '9'.
     */
    private SpriteSet hudDigits;
    /**
     * Five full-screen images. 0 and 1 are drawn while paused, 2 and 3 while a menu is open, and 4
     * in states 3 and 4.
     */
    private SpriteSet overlays;
    private SpriteSet comboDigits;
    /**
     * Six images, two per speaker (0, 1 and 2). The second image of each pair is drawn flickering
     * for 30 frames after each key press.
     */
    private SpriteSet portraits;
    /**
     * Index 0 is drawn at the four corners of the dialogue box and index 1 along its edges, using
     * Sprite transforms to mirror and rotate them.
     */
    private SpriteSet dialogFrame;
    private SpriteSet dialogArrow;
    private SpriteSet bossBarFrame;
    /**
     * Set when the stage 4 goal item is touched. It makes init load dialogue 18 at stage 0 act 0,
     * and the cutscene then spawns template 7 and ends by leaving to screen 2.
     */
    private boolean epilogue;
    public TextFrame dialogBox;
    /**
     * Frames since the last advance key while a dialogue is up; paintDialog flickers the second
     * portrait image while this is below 30.
     */
    public int dialogTimer;
    /**
     * Index of the next entry of dialogLines to read; marker entries are consumed as well as
     * spoken ones.
     */
    public byte dialogLine;
    public byte speaker;
    /**
     * True after a "8" dialogue line. updateCutscene then spawns marching copies of a template
     * until the spawning finishes (not in the epilogue) or keeps spawning while the dialogue goes
     * on (in the epilogue).
     */
    public boolean cutsceneSpawning;
    /**
     * Gates dialogue advance in updateCutscene; false while a non-epilogue cutscene is still
     * spawning.
     */
    public boolean canAdvance;
    /**
     * Counts cutscene frames. Spawns happen when it is a multiple of 10, or of 50 in the epilogue.
     */
    public byte cutsceneTicks;
    /**
     * Dialogue entries split on '`' from the chosen talk.pak record; single-character entries "0",
     * "1", "2", "5" and "8" act as markers.
     */
    private String[] dialogLines;
    /**
     * Starts at 0, but init sets it to 3 so the HUD starts hidden; the first state 1 after that
     * sets it to 1 so the HUD slides in.
     */
    private byte hudState = 0;
    /**
     * Current HUD slide position in pixels: -hudFrame height when fully out, 3 + digit height + 2
     * when fully in.
     */
    private int hudOffset = 0;
    /**
     * Index of the first spawn row not yet created. Because rows are sorted by x, spawnSprites can
     * stop at the first row still out of reach.
     */
    private int nextSpawn;
    /**
     * Ranges 0 to 6. Hits take one point, and a coin rollover, a type 4 item, respawning or
     * finishing with a held item set it back to 6.
     */
    private byte health;
    /**
     * Width in pixels of the health fill, eased toward hudFrame.width(1) * health / 6 by
     * updateHealthBar.
     */
    private byte healthBar;
    /**
     * Wraps at 100; collectItem turns each rollover into a full health refill.
     */
    private byte coins;
    /**
     * Defaults to 2 and is overwritten from save slot 3 in init. loseLife spends one per death,
     * and the prompt can add five.
     */
    private byte lives = 2;
    private int score;
    /**
     * Hits since the combo last ended. A combo ends when updatePlayer sees the player standing,
     * running, hurt or dying.
     */
    private int combo;
    private int maxCombo;
    /**
     * Pixel shift of the combo counter off its screen edge: 0 fully shown, 32 fully hidden, raised
     * by 2 per frame after a combo ends.
     */
    private int comboSlide;
    private int lastCombo;
    /**
     * Bit flags returned by level.moveSprite for the player this frame. Bit 2 is tested as landing
     * and bits 0xc as sideways blocking.
     */
    private int contactFlags;
    /**
     * Set each frame by any enemy running behaviour 7 and cleared at the start of every world
     * update, so the view shakes only while such an enemy exists.
     */
    private boolean shaking = false;
    /**
     * While false, updateCamera pins the view to the level bottom and ignores the player; the
     * first switch to running (state 2) turns it on.
     */
    private boolean cameraFollow = false;
    /**
     * When false, handleInput is skipped but the player state machine still runs. Dialogues, the
     * level end and re-entry after the prompt turn it off or back on.
     */
    private boolean inputEnabled = true;
    private SpriteSet promptFrame;
    /**
     * Static, so other screens can read it. init reloads it from save slot 0 and forces 0 in the
     * epilogue.
     */
    public static byte stage = 0;
    public static byte act = 0;
    /**
     * Set from act in init and passed to drawing as a transform. The values 0, 3, 5 and 6 are
     * those of Sprite's TRANS_NONE, TRANS_ROT180, TRANS_ROT90 and TRANS_ROT270, and 5 and 6 swap
     * screen width and height in initViewport.
     */
    public static byte orientation = 0;
    /**
     * Lines of record 41 of else.pak, split on newline. Entries 0 and 1 feed GameUtil.choose, 2 to
     * 4 are footer labels, and 5 to 16 are pieces of the prompt pages.
     */
    private String[] promptTexts;
    private TextFrame promptBox;

    /**
     * Clears the epilogue flag and the global pause before init, so a new screen always starts a
     * normal, unpaused level from the saved progress.
     */
    public GameScreen2() {
        epilogue = false;
        GameUtil.paused = false;
        init();
    }

    /**
     * While the pause menu is open, stores the value as both the current and the previous menu
     * state; otherwise the call does nothing.
     */
    @Override
    public final void setArg(int value) {
        if (MainCanvas.menuItems != null) {
            MainCanvas.menuPrevState = (byte) value;
            MainCanvas.menuState = MainCanvas.menuPrevState;
        }
    }

    /**
     * Builds the level from saved progress. Reopening the screen while a menu is open only
     * refreshes the menu label, so a paused level is not reloaded. The GameUtil.progress values
     * (5, 10, 15, 95, 100) report loading progress between the steps.
     */
    @Override
    public final void init() {
        if (MainCanvas.menuItems != null) {
            MainCanvas.initInfoLabel();
            return;
        }
        // Everything the previous run might have left behind is cleared first, because the same
        // instance can be initialised again.
        GameUtil.frameCount = 0;
        nextSpawn = 0;
        player = null;
        stompTarget = null;
        homingTarget = null;
        heldItem = null;
        templates = null;
        viewport = null;
        boss = null;
        bossDrop = null;
        hudState = 3;
        combo = 0;
        maxCombo = 0;
        comboSlide = 32;
        level.reset();
        inputEnabled = true;
        // Saved byte slots 0, 1, 3, 4 and 5 hold stage, act, lives, health and coins, and int slot
        // 0 holds the running score; nextAct and nextStage write the same slots.
        stage = MainCanvas.getSecondByte(0);
        act = MainCanvas.getSecondByte(1);
        lives = MainCanvas.getSecondByte(3);
        health = MainCanvas.getSecondByte(4);
        coins = MainCanvas.getSecondByte(5);
        score = MainCanvas.getSecondIntValue(0);
        GameUtil.progress = 5;
        // The epilogue replays stage 0 act 0 with its own dialogue, whatever the save says.
        if (epilogue) {
            stage = 0;
            act = 0;
        }
        state = 0;
        // Acts 1 to 3 use a rotated screen; an act value outside 0 to 4 keeps the previous
        // orientation, since orientation is static.
        switch (act) {
            case 0:
            case 4:
                orientation = 0;
                break;
            case 1:
                orientation = 6;
                break;
            case 2:
                orientation = 3;
                break;
            case 3:
                orientation = 5;
                break;
            default:
                break;
        }
        GameUtil.loadPak("/else.pak");
        // The HUD, digit, combo, overlay and boss bar sets are loaded once per instance and kept
        // across init calls; dialogue and prompt images are loaded and released separately.
        if (hudFrame == null) {
            hudFrame = new SpriteSet();
            for (int k = 0; k < 2; k++) {
                hudFrame.add(GameUtil.loadImage(29 + k));
            }
            hudDigits = new SpriteSet();
            for (int k = 0; k <= 10; k++) {
                hudDigits.add(GameUtil.loadImage(12 + k));
            }
            comboDigits = new SpriteSet();
            for (int k = 0; k <= 10; k++) {
                comboDigits.add(GameUtil.loadImage(1 + k));
            }
            overlays = new SpriteSet();
            for (int k = 0; k < 5; k++) {
                overlays.add(GameUtil.loadImage(36 + k));
            }
            bossBarFrame = new SpriteSet();
            bossBarFrame.add(GameUtil.loadImage(0));
        }
        // Portraits and the dialogue frame are only needed where a dialogue can start: the opening
        // of act 0 and the boss act 4.
        if (act == 0 || act == 4) {
            loadDialogImages();
        }
        GameUtil.resetTimers();
        GameUtil.progress = 10;
        // Each stage owns three dialogue records: stage*3 opens act 0, stage*3+1 introduces the
        // boss in act 4, and stage*3+2 plays after the goal item; for stage 2 these are 6, 7 and
        // 8. Only act 0 starts its dialogue here, and act 4's starts when the player reaches the
        // arena.
        if (act == 0) {
            if (epilogue) {
                loadDialog(18);
            } else {
                loadDialog(stage * 3);
            }
            state = 1;
            startDialog();
        } else if (act == 4) {
            loadDialog(stage * 3 + 1);
        }
        GameUtil.progress = 15;
        // Five acts per stage, so stage 2 act 3 loads level 13.
        levelData = level.loadLevel(stage * 5 + act);
        // Order matters: parseSpawns needs the tile size set by loadLevel, initSprites needs the
        // spawn rows to place the player, and spawnSprites and updateCamera need the viewport
        // built by initViewport.
        parseSpawns(levelData);
        initViewport();
        initSprites();
        GameUtil.progress = 95;
        spawnSprites();
        updateCamera();
        GameUtil.progress = 100;
    }

    /**
     * level.init builds the viewports. Orientations 5 and 6 swap screen width and height before
     * sizing the viewport, and 0 and 3 use them as they are.
     */
    private void initViewport() {
        level.init();
        viewport = level.viewports[0];
        switch (orientation) {
            case 0:
            case 3:
                viewport.setSize(screenWidth, screenHeight, orientation);
                break;
            case 5:
            case 6:
                viewport.setSize(screenHeight, screenWidth, orientation);
                break;
            default:
                break;
        }
        viewport.setOrigin(screenX, screenY);
    }

    // Each record: type, group size, then (column, row, flags) per entry; sorted by world x.
    private void parseSpawns(byte[] data) {
        // The first byte is the total number of entries over all records, not the number of
        // records. The loop runs until that many entries are filled, so index counts entries.
        int pos = 0;
        pos++;
        int count = data[0] & 0xff;
        spawns = new short[count][];
        int index = 0;
        while (index < count) {
            int type = data[pos++] & 0xff;
            int groupSize = data[pos++] & 0xff;
            for (int k = 0; k < groupSize; k++) {
                // Column and row are turned into world pixels. For example, column 12 with
                // 16-pixel tiles gives x = 192.
                int worldX = (data[pos++] & 0xff) * level.tileWidth;
                int worldY = (data[pos++] & 0xff) * level.tileHeight;
                int flags;
                // The low two bits of the flags byte are the direction and the rest is a
                // parameter; flags 13 gives direction 1 and param 3.
                int direction = (flags = data[pos++] & 0xff) & 3;
                spawns[index] = new short[]{(short) type, (short) direction, (short) worldX, (short) worldY, (short) (flags >>> 2)};
                index++;
            }
        }
        // Sorting on column 2 (world x) lets spawnSprites walk the rows in order and stop at the
        // first one past the view.
        sortBy(spawns, 2);
    }

    /**
     * The first spawn row of type 0 places the player; the remaining types from 1 up that have a
     * template in the level get their defaults set once.
     */
    private void initSprites() {
        templates = new Sprite2[level.templates.length];
        for (int k = 0; k < spawns.length; k++) {
            if (spawns[k][0] == 0) {
                initPlayer(spawns[k][2], spawns[k][3]);
                break;
            }
        }
        for (int k = 1; k < level.templates.length; k++) {
            if (level.templates[k] != null) {
                initTemplate(k);
            }
        }
    }

    /**
     * Resets the player template's counters: data[4] = 40 means fully vulnerable, and ints[1..5]
     * start empty.
     */
    private void initPlayer(int x, int y) {
        player = level.templates[0];
        player.data = new byte[8];
        player.data[0] = 0;
        player.data[1] = 0;
        player.data[2] = 0;
        player.data[3] = 0;
        player.data[4] = 40;
        player.data[6] = 0;
        player.data[6] = 0;
        player.data[7] = 0;
        player.shorts = new short[0];
        player.ints = new int[6];
        player.ints[1] = 0;
        player.ints[2] = 0;
        player.ints[3] = 0;
        player.ints[4] = 0;
        player.ints[5] = 0;
        // Ability bits grow with the stage: stage n gives (1 << n) - 1, so stage 0 has none and
        // stage 2 has 3 (abilities 1 and 2).
        for (int k = 0; k < stage; k++) {
            player.ints[3] = (player.ints[3] << 1) + 1;
        }
        // Act 0 starts standing with its hitbox bottom 2 pixels into the tile below the spawn
        // cell, horizontally centred on it. The other acts start the entry sequence (state
        // 33554432) just left of the cell and vertically centred, with positions shifted left by 6
        // into the fixed-point units setPos takes.
        if (act == 0) {
            setPlayerState(1);
            player.setPos(x + (level.tileWidth >> 1) << 6, y + level.tileHeight - player.hitbox.y(0) - player.hitbox.height(0) + 2 << 6);
        } else {
            setPlayerState(33554432);
            player.setPos(x - player.hitbox.x(0) - 2 << 6, y + (level.tileHeight >> 1) << 6);
        }
        player.tileCollisionX = true;
        player.tileCollisionY = true;
        level.addSprite(4, player);
    }

    /**
     * Sets per-type defaults on the shared template. For enemies, data[0] is hit points and
     * data[1] the hit flags (1 stomp, 2 slide, 4 spin). data[2] is the index of the slot that
     * holds the current behaviour code, data[3] the normal behaviour, and data[4..7] the stunned,
     * stomped, knocked-out and pulled codes. ints[0] is walking speed, and ints[1] the y recorded
     * each frame.
     */
    private void initTemplate(int type) {
        templates[type] = level.templates[type];
        templates[type].type = (byte) type;
        switch (type) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 46:
                // Types 1 to 5 and 46 are items in layer 3; data[0] is the item state used by
                // updateItem, starting at 0, waiting to be touched.
                templates[type].layer = 3;
                templates[type].data = new byte[1];
                templates[type].data[0] = 0;
                return;
            case 6:
                templates[type].layer = 2;
                templates[type].data = new byte[8];
                // Flags 1 mean this type can only be stomped, and behaviour 0 walks only on frame
                // 0 of its animation; speed 256 is in the same fixed units as vx.
                templates[type].data[0] = 8;
                templates[type].data[1] = 1;
                templates[type].data[2] = 3;
                templates[type].data[3] = 0;
                templates[type].data[4] = 100;
                templates[type].data[5] = 101;
                templates[type].data[6] = 102;
                templates[type].data[7] = 103;
                templates[type].ints = new int[2];
                templates[type].ints[0] = 256;
                templates[type].ints[1] = 0;
                return;
            case 7:
                templates[type].layer = 2;
                templates[type].data = new byte[8];
                templates[type].data[0] = 8;
                templates[type].data[1] = 7;
                templates[type].data[2] = 3;
                templates[type].data[3] = 0;
                templates[type].data[4] = 100;
                templates[type].data[5] = 101;
                templates[type].data[6] = 102;
                templates[type].data[7] = 103;
                templates[type].ints = new int[2];
                templates[type].ints[0] = 256;
                templates[type].ints[1] = 0;
                return;
            case 8:
                templates[type].layer = 2;
                templates[type].data = new byte[8];
                templates[type].data[0] = 8;
                templates[type].data[1] = 5;
                templates[type].data[2] = 3;
                // Behaviour 1 walks steadily; stomping a walking type 8 makes it a ride (see
                // checkEnemyContacts), and releaseRide later switches it to behaviour 3.
                templates[type].data[3] = 1;
                templates[type].data[4] = 100;
                templates[type].data[5] = 101;
                templates[type].data[6] = 102;
                templates[type].data[7] = 103;
                templates[type].ints = new int[2];
                templates[type].ints[0] = 128;
                templates[type].ints[1] = 0;
                return;
            case 9:
                templates[type].layer = 2;
                templates[type].data = new byte[8];
                templates[type].data[0] = 8;
                templates[type].data[1] = 7;
                templates[type].data[2] = 3;
                templates[type].data[3] = 4;
                templates[type].data[4] = 100;
                templates[type].data[5] = 101;
                templates[type].data[6] = 102;
                templates[type].data[7] = 103;
                templates[type].ints = new int[2];
                // Speed comes from the interface constant rather than a literal, unlike the other
                // enemies.
                templates[type].ints[0] = enemySpeed;
                templates[type].ints[1] = 0;
                return;
            case 10:
                templates[type].layer = 2;
                templates[type].data = new byte[8];
                templates[type].data[0] = 8;
                templates[type].data[1] = 6;
                templates[type].data[2] = 3;
                templates[type].data[3] = 1;
                templates[type].data[4] = 100;
                templates[type].data[5] = 101;
                templates[type].data[6] = 102;
                templates[type].data[7] = 103;
                templates[type].ints = new int[2];
                templates[type].ints[0] = 64;
                templates[type].ints[1] = 0;
                return;
            case 11:
                templates[type].layer = 2;
                templates[type].data = new byte[8];
                templates[type].data[0] = 8;
                templates[type].data[1] = 7;
                templates[type].data[2] = 3;
                templates[type].data[3] = 5;
                templates[type].data[4] = 100;
                templates[type].data[5] = 101;
                templates[type].data[6] = 102;
                templates[type].data[7] = 103;
                templates[type].ints = new int[2];
                templates[type].ints[0] = 128;
                templates[type].ints[1] = 0;
                return;
            case 12:
                templates[type].layer = 2;
                templates[type].data = new byte[8];
                // Sixteen hit points: two stomps (8 each) or sixteen frames of spin contact.
                templates[type].data[0] = 16;
                templates[type].data[1] = 4;
                templates[type].data[2] = 3;
                templates[type].data[3] = 6;
                templates[type].data[4] = 100;
                templates[type].data[5] = 101;
                templates[type].data[6] = 102;
                templates[type].data[7] = 103;
                templates[type].ints = new int[2];
                templates[type].ints[0] = 0;
                templates[type].ints[1] = 0;
                return;
            case 13:
                templates[type].layer = 2;
                templates[type].data = new byte[8];
                templates[type].data[0] = 32;
                templates[type].data[1] = 5;
                templates[type].data[2] = 3;
                templates[type].data[3] = 7;
                templates[type].data[4] = 100;
                templates[type].data[5] = 101;
                templates[type].data[6] = 102;
                templates[type].data[7] = 103;
                templates[type].ints = new int[2];
                templates[type].ints[0] = 256;
                templates[type].ints[1] = 0;
                return;
            case 14:
                templates[type].layer = 2;
                templates[type].data = new byte[8];
                templates[type].data[0] = 16;
                templates[type].data[1] = 4;
                templates[type].data[2] = 3;
                templates[type].data[3] = 8;
                templates[type].data[4] = 100;
                templates[type].data[5] = 101;
                templates[type].data[6] = 102;
                templates[type].data[7] = 103;
                templates[type].ints = new int[2];
                templates[type].ints[0] = 0;
                templates[type].ints[1] = 0;
                return;
            case 15:
                // Type 15 is the bullet fired by behaviour 8; layer 5 makes updateProjectiles move
                // it and test it against the player.
                templates[type].layer = 5;
                templates[type].data = new byte[1];
                templates[type].data[0] = 0;
                return;
            case 17:
                templates[type].layer = 2;
                templates[type].data = new byte[8];
                templates[type].data[0] = 16;
                templates[type].data[1] = 7;
                templates[type].data[2] = 3;
                templates[type].data[3] = 9;
                templates[type].data[4] = 100;
                templates[type].data[5] = 101;
                templates[type].data[6] = 102;
                templates[type].data[7] = 103;
                templates[type].ints = new int[2];
                templates[type].ints[0] = 64;
                templates[type].ints[1] = 0;
                return;
            case 18:
                templates[type].layer = 2;
                // Boss template. data[8] will hold the pattern (stage + 1) and data[9] its step;
                // data[10] marks a pass, data[11] is the strike countdown, data[12] the orbit
                // direction and data[13] whether orbitals are out. data[5] and data[6] start at
                // 110 (hover), and data[7] at 103 (pulled). ints[2..7] hold three strike points as
                // x, y pairs, and ints[8..11] the orbit centre, angle and radius.
                templates[type].data = new byte[14];
                templates[type].data[0] = 48;
                templates[type].data[1] = 7;
                templates[type].data[2] = 3;
                templates[type].data[3] = 0;
                templates[type].data[4] = 100;
                templates[type].data[5] = 110;
                templates[type].data[6] = 110;
                templates[type].data[7] = 103;
                templates[type].data[8] = 1;
                templates[type].data[9] = 0;
                templates[type].data[10] = 0;
                templates[type].data[11] = 0;
                templates[type].data[12] = 3;
                templates[type].data[13] = 0;
                templates[type].ints = new int[12];
                templates[type].ints[0] = 0;
                templates[type].ints[1] = 0;
                templates[type].ints[2] = 0;
                templates[type].ints[3] = 0;
                templates[type].ints[4] = 0;
                templates[type].ints[5] = 0;
                templates[type].ints[6] = 0;
                templates[type].ints[7] = 0;
                templates[type].ints[8] = 0;
                templates[type].ints[9] = 0;
                templates[type].ints[10] = 0;
                templates[type].ints[11] = 0;
                return;
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 47:
                // Effect types only get a layer. spawnEffect puts every effect in layer 7 anyway,
                // and sprites spawned from the level also land in layer 7 through this value.
                templates[type].layer = 7;
                return;
            case 28:
            case 29:
            case 33:
            case 37:
            case 40:
            case 44:
            case 45:
            case 48:
                // Props in layer 6 are updated by updateProp; these types need no extra state.
                templates[type].layer = 6;
                return;
            case 30:
            case 31:
            case 32:
            case 34:
            case 39:
            case 42:
            case 43:
                // Layer 0 obstacles are also what the lift exit test in handleInput checks with
                // hitsSprites.
                templates[type].layer = 0;
                return;
            case 35:
                templates[type].layer = 6;
                // Lift: ints[0] becomes the travel distance in pixels when spawned, and ints[1]
                // accumulates fixed-point travel in the current direction.
                templates[type].ints = new int[2];
                templates[type].ints[0] = 0;
                templates[type].ints[1] = 0;
                return;
            case 36:
                templates[type].layer = 6;
                // ints[1] = -1 makes the first updateProp call on this type run its setup branch,
                // which fixes the swing centre from wherever the sprite was spawned.
                templates[type].ints = new int[4];
                templates[type].ints[0] = 0;
                templates[type].ints[1] = -1;
                templates[type].ints[2] = 0;
                templates[type].ints[3] = 0;
                return;
            case 38:
                templates[type].layer = 6;
                templates[type].data = new byte[1];
                templates[type].data[0] = 0;
                return;
            case 41:
                // Boss projectile: data[0] selects the state handled by updateBossProjectile, and
                // ints hold the orbit angle and radius for state 4.
                templates[type].layer = 5;
                templates[type].data = new byte[1];
                templates[type].data[0] = 0;
                templates[type].ints = new int[2];
                templates[type].ints[0] = 0;
                templates[type].ints[1] = 0;
                break;
            case 49:
                // Ambient effect; ints[0] and ints[1] keep the spawn cell centre so each loop can
                // pick a new random spot around it.
                templates[type].layer = 7;
                templates[type].ints = new int[2];
                templates[type].ints[0] = 0;
                templates[type].ints[1] = 0;
                return;
            default:
                break;
        }
    }

    /**
     * One frame. An open menu, the pause, and states 5 to 8 each take input only and skip the
     * world update. States 0 to 4 run the full world update, and then the state-specific key
     * checks.
     */
    @Override
    public final void update() {
        if (MainCanvas.menuItems != null) {
            // Menu results 4, 15 and 16 leave this screen with transition 6; -2 just closes the
            // menu. Pause is cleared whatever the result.
            switch (MainCanvas.updateMenu()) {
                case -2:
                    MainCanvas.releaseMenu();
                    break;
                case 4:
                    MainCanvas.releaseMenu();
                    SelectScreen.transitioning = false;
                    MainCanvas.setTransition(6);
                    MainCanvas.switchScreen(10);
                    break;
                case 15:
                    MainCanvas.releaseMenu();
                    MainCanvas.setTransition(6);
                    MainCanvas.switchScreen(2);
                    break;
                case 16:
                    MainCanvas.releaseMenu();
                    MainCanvas.setTransition(6);
                    MainCanvas.showSubScreen(0);
                    break;
                default:
                    break;
            }
            GameUtil.paused = false;
            return;
        }
        // While paused, only that key resumes and nothing in the world moves.
        if (GameUtil.paused) {
            if (MainCanvas.isKeyPressed(131072)) {
                GameUtil.paused = false;
                return;
            }
        } else if (state == 5) {
            promptBox.update();
            if (MainCanvas.isKeyPressed(65536)) {
                handlePromptChoice();
                return;
            }
            if (MainCanvas.isKeyPressed(131072)) {
                MainCanvas.setTransition(6);
                MainCanvas.switchScreen(2);
                return;
            }
        } else if (state != 6 && state != 7) {
            // State 8 means the prompt cannot add any more lives. Confirming resumes only if some
            // remain, otherwise it leaves the level.
            if (state == 8) {
                promptBox.update();
                if (MainCanvas.isKeyPressed(65536)) {
                    if (lives > 0) {
                        releasePrompt();
                        state = 0;
                        inputEnabled = true;
                        return;
                    }
                    MainCanvas.setTransition(6);
                    MainCanvas.switchScreen(2);
                    return;
                }
            } else {
                // Pause and the in-game menu are available in every world-updating state except 3.
                if (state != 3) {
                    if (MainCanvas.isKeyPressed(131072)) {
                        GameUtil.paused = true;
                        return;
                    }
                    if (MainCanvas.isKeyPressed(65536)) {
                        MainCanvas.setupMenu(1, 0, 0, orientation);
                        return;
                    }
                }
                // shaking is cleared before the enemies run so only this frame's behaviour-7
                // enemies turn it on. The order matters: enemies record their start-of-frame y
                // before the player moves and is tested against them. Obstacles then clear and
                // re-set mode 32 that the next frame's player update reads. The camera and the
                // health bar come last.
                shaking = false;
                spawnSprites();
                updateItems();
                updateEnemies();
                updateDefeated();
                updatePlayer();
                updateProjectiles();
                updateObstacles();
                updateProps();
                updateEffects();
                updateCamera();
                updateHealthBar();
                GameUtil.frameCount++;
                // The cutscene runs after the world step, so sprites still move during dialogue.
                if (state == 1) {
                    updateCutscene();
                    return;
                }
                if (state == 2) {
                    // Boss start: switching the boss's behaviour slot to 8 starts its pattern,
                    // stage 4 sends out its orbitals at once, and the player starts running.
                    if (MainCanvas.isKeyPressed(262176)) {
                        boss.data[2] = 8;
                        if (stage == 4) {
                            spawnOrbitals();
                        }
                        setPlayerState(2);
                        state = 0;
                        return;
                    }
                } else if (state == 3) {
                    // After the last life is lost, this key (a wider mask than the others) opens
                    // the extra-lives prompt.
                    if (MainCanvas.isKeyPressed(458784)) {
                        showPrompt();
                        return;
                    }
                } else if (state == 4) {
                    // In act 4 the closing dialogue stays up while the counter runs; the key jumps
                    // straight to the prompt.
                    dialogTimer++;
                    if (MainCanvas.isKeyPressed(262176)) {
                        showPrompt();
                    }
                }
            }
        } else {
            // States 6 and 7 are the result pages. Confirming calls handlePromptChoice again; the
            // other key resumes play if any lives are left, otherwise it leaves. Resuming with the
            // player still dying means loseLife runs again and now spends one of the new lives.
            promptBox.update();
            if (MainCanvas.isKeyPressed(65536)) {
                handlePromptChoice();
                return;
            }
            if (MainCanvas.isKeyPressed(131072)) {
                if (lives > 0) {
                    releasePrompt();
                    state = 0;
                    inputEnabled = true;
                    return;
                }
                MainCanvas.setTransition(6);
                MainCanvas.switchScreen(2);
                return;
            }
        }
    }

    /**
     * Drives state 1. It spawns the cutscene marchers if a "8" line started them, then advances
     * the dialogue once the view has slid up to its dialogue position. When the last line is done,
     * it picks what follows from act, epilogue and the boss's state.
     */
    private void updateCutscene() {
        if (cutsceneSpawning) {
            if (epilogue) {
                // Epilogue marchers (template 7) appear at the view's right edge every 50 ticks,
                // standing on the floor row; the text may advance after 30 ticks, but spawning
                // does not stop.
                if (cutsceneTicks % 50 == 0) {
                    Sprite2 sprite;
                    (sprite = templates[7].copy()).setPos(viewport.left + viewport.width - sprite.hitbox.x(0) << 6, level.levelHeight - level.tileHeight - sprite.hitbox.y(0) - sprite.hitbox.height(0) << 6);
                    level.addSprite(sprite.layer, sprite);
                }
                cutsceneTicks++;
                if (cutsceneTicks > 30) {
                    canAdvance = true;
                }
            } else {
                // Otherwise template 13 appears 20 tiles right of the view's left edge every 10
                // ticks. Ticks 0, 10, ..., 60 give seven marchers, and then the text may advance.
                if (cutsceneTicks % 10 == 0) {
                    Sprite2 sprite;
                    (sprite = templates[13].copy()).setPos(viewport.left + 20 * level.tileWidth << 6, level.levelHeight - level.tileHeight - sprite.hitbox.y(0) - sprite.hitbox.height(0) << 6);
                    level.addSprite(sprite.layer, sprite);
                }
                cutsceneTicks++;
                if (cutsceneTicks > 60) {
                    cutsceneSpawning = false;
                    canAdvance = true;
                }
            }
        }
        // The same expression updateCamera eases toward zero, so dialogue only advances, and
        // paintDialog only draws, once the view has fully slid into place.
        if (canAdvance && GameUtil.viewY - dialogHeight - viewport.posY + (level.tileHeight >> 1) == 0) {
            if (!MainCanvas.transitioning) {
                dialogTimer++;
            }
            // Any of the keys in this mask restarts the portrait flicker.
            if (MainCanvas.isKeyPressed(295008)) {
                dialogTimer = 0;
            }
            // dialogBox.update reporting true asks for the next line; nextDialogLine returning
            // false means the record is used up.
            if (dialogBox.update() && !nextDialogLine()) {
                inputEnabled = true;
                // Acts 0 to 3: the epilogue ends by leaving to screen 2; otherwise play resumes
                // with the HUD sliding in and the dialogue images dropped.
                if (act < 4) {
                    if (epilogue) {
                        MainCanvas.setTransition(6);
                        MainCanvas.switchScreen(2);
                        return;
                    }
                    state = 0;
                    hudState = 1;
                    releaseDialog();
                    return;
                }
                if (boss != null) {
                    // Act 4 with the boss still idle (slot 3) was the intro, so state 2 waits for
                    // the start key. A beaten boss gets 111 in slots 5 and 6, the fly-off
                    // behaviour, whichever of those slots its data[2] points at.
                    if (boss.data[2] == 3) {
                        state = 2;
                        hudState = 1;
                        return;
                    }
                    state = 0;
                    hudState = 1;
                    boss.data[5] = 111;
                    boss.data[6] = 111;
                    return;
                }
                // With no boss left, the goal dialogue was the last one: stages 0 to 3 advance,
                // and stage 4 advances only in the epilogue, otherwise play simply resumes.
                if (stage < 4) {
                    nextStage();
                    return;
                }
                if (epilogue) {
                    nextStage();
                    return;
                }
                state = 0;
            }
        }
    }

    /**
     * Called when the level-end animation finishes. It saves the next act together with lives,
     * health, coins, score and the best combo into the second store, then shows sub-screen 0. At
     * act 4 it does nothing.
     */
    private void nextAct() {
        if (act < 4) {
            act++;
            MainCanvas.setSecondByte(1, act);
            MainCanvas.setSecondByte(3, lives);
            MainCanvas.setSecondByte(4, health);
            MainCanvas.setSecondByte(5, coins);
            MainCanvas.setSecondIntValue(0, score);
            if (maxCombo > MainCanvas.getSecondIntValue(6)) {
                MainCanvas.setSecondIntValue(6, maxCombo);
            }
            MainCanvas.saveValues(1);
            MainCanvas.setTransition(-1);
            MainCanvas.showSubScreen(0);
        }
    }

    /**
     * Ends a stage. It keeps the best score per stage in int slot 1 + stage, and stores act -1
     * with health 6 and a zero running score for the next stage. It unlocks the next stage in byte
     * slot 2, capping stage at 5, then goes to the select screen, or to sub-screen 0 in the
     * epilogue.
     */
    private void nextStage() {
        if (score > MainCanvas.getSecondIntValue(1 + stage)) {
            MainCanvas.setSecondIntValue(1 + stage, score);
        }
        act = -1;
        MainCanvas.setSecondByte(1, act);
        MainCanvas.setSecondByte(3, lives);
        MainCanvas.setSecondByte(4, 6);
        MainCanvas.setSecondByte(5, coins);
        MainCanvas.setSecondIntValue(0, 0);
        if (maxCombo > MainCanvas.getSecondIntValue(6)) {
            MainCanvas.setSecondIntValue(6, maxCombo);
        }
        stage++;
        if (stage > MainCanvas.getSecondByte(2)) {
            MainCanvas.setSecondByte(2, stage);
        }
        if (stage > 5) {
            stage = 5;
        }
        MainCanvas.saveValues(1);
        MainCanvas.setTransition(6);
        if (epilogue) {
            MainCanvas.showSubScreen(0);
            return;
        }
        SelectScreen.transitioning = true;
        MainCanvas.switchScreen(10);
    }

    // Spawns every pending entry that has come within 32 pixels of the right edge of the view.
    private void spawnSprites() {
        // Type 0 rows (the player) are skipped without moving nextSpawn, so they never block later
        // rows.
        for (int k = nextSpawn; k < spawns.length; k++) {
            if (spawns[k][0] != 0) {
                // Rows are sorted by x, so the first row beyond the view's right edge plus 32
                // pixels ends the pass; the next frame starts again from nextSpawn.
                if (spawns[k][2] > viewport.left + viewport.width + 32) {
                    return;
                }
                nextSpawn = k + 1;
                Sprite2 sprite;
                (sprite = templates[spawns[k][0]].copy()).dir = (byte) spawns[k][1];
                sprite.param = (byte) spawns[k][4];
                // Placement depends on layer and type. Most sprites centre on the cell
                // horizontally and rest their hitbox bottom on the cell bottom, often 2 pixels
                // lower. Types 34, 42 and 43 hang their hitbox top 2 pixels below the cell top.
                // All positions are converted to fixed point with << 6.
                switch (sprite.layer) {
                    case 0:
                        switch (sprite.type) {
                            case 30:
                            case 32:
                            case 39:
                                sprite.setPos(spawns[k][2] + (level.tileWidth >> 1) << 6, spawns[k][3] + level.tileHeight - sprite.hitbox.y(0) - sprite.hitbox.height(0) << 6);
                                break;
                            case 31:
                                sprite.setPos(spawns[k][2] + level.tileWidth << 6, spawns[k][3] + level.tileHeight - sprite.hitbox.y(0) - sprite.hitbox.height(0) << 6);
                                break;
                            case 34:
                                sprite.setPos(spawns[k][2] + level.tileWidth << 6, spawns[k][3] - sprite.hitbox.y(0) + 2 << 6);
                                break;
                            case 42:
                                sprite.setPos(spawns[k][2] + (level.tileWidth >> 1) << 6, spawns[k][3] - sprite.hitbox.y(0) + 2 << 6);
                                if (sprite.dir == 1) {
                                    sprite.turn(Sprite.TRANS_MIRROR);
                                }
                                break;
                            case 43:
                                sprite.setPos(spawns[k][2] + level.tileWidth << 6, spawns[k][3] - sprite.hitbox.y(0) + 2 << 6);
                                break;
                            default:
                                sprite.setPos(spawns[k][2] + (level.tileWidth >> 1) << 6, spawns[k][3] + level.tileHeight - sprite.hitbox.y(0) - sprite.hitbox.height(0) + 2 << 6);
                                break;
                        }
                        break;
                    case 2:
                        sprite.setPos(spawns[k][2] + (level.tileWidth >> 1) << 6, spawns[k][3] + level.tileHeight - sprite.hitbox.y(0) - sprite.hitbox.height(0) + 2 << 6);
                        // Every enemy starts with direction 3; only type 8 with param 1 changes it
                        // below.
                        sprite.dir = 3;
                        switch (sprite.type) {
                            case 8:
                                // Param 1 starts a type 8 already in behaviour 3, the
                                // wall-bouncing move, facing with direction 1.
                                if (sprite.param == 1) {
                                    sprite.data[3] = 3;
                                    sprite.setAnim(2, 0);
                                    sprite.dir = 1;
                                }
                                break;
                            case 18:
                                // The spawned boss becomes the tracked boss. Its pattern is stage
                                // + 1 and its hit points 48 + 16 * stage, so stage 2 gives 80,
                                // which paintBossBar uses as the full bar.
                                boss = sprite;
                                sprite.data[8] = (byte) (stage + 1);
                                sprite.data[0] = (byte) (48 + stage * 16);
                                switch (stage) {
                                    case 0:
                                        // Hit flags by stage: stage 0 can only be stomped (1),
                                        // stage 1 only slid into (2), later stages only spun into
                                        // (4).
                                        sprite.data[1] = 1;
                                        sprite.setAnim(0, 0);
                                        break;
                                    case 1:
                                        sprite.data[1] = 2;
                                        sprite.setAnim(3, 0);
                                        break;
                                    case 4:
                                        sprite.data[1] = 4;
                                        sprite.setAnim(6, 0);
                                        break;
                                    default:
                                        sprite.data[1] = 4;
                                        sprite.setAnim(6, 0);
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 3:
                        sprite.setPos(spawns[k][2] + (level.tileWidth >> 1) << 6, spawns[k][3] + (level.tileHeight >> 1) << 6);
                        break;
                    case 6:
                        switch (sprite.type) {
                            case 28:
                                sprite.setPos(spawns[k][2] + (level.tileWidth >> 1) << 6, spawns[k][3] + (level.tileHeight >> 1) << 6);
                                break;
                            case 29:
                                sprite.setPos(spawns[k][2] + (level.tileWidth >> 1) << 6, spawns[k][3] + level.tileHeight - sprite.hitbox.y(0) - sprite.hitbox.height(0) << 6);
                                break;
                            case 35:
                                // Lift travel in pixels is the parameter times the tile width;
                                // param 3 with 16-pixel tiles gives 48, which takes 24 frames at
                                // 128 fixed units per frame.
                                sprite.ints[0] = sprite.param * level.tileWidth;
                                sprite.setPos(spawns[k][2] + (level.tileWidth >> 1) << 6, spawns[k][3] + level.tileHeight - sprite.hitbox.y(0) - sprite.hitbox.height(0) + 2 << 6);
                                break;
                            case 36:
                                sprite.setPos(spawns[k][2] + (level.tileWidth >> 1) << 6, spawns[k][3] + (level.tileHeight >> 1) << 6);
                                if (sprite.param == 1) {
                                    sprite.changeAnim(1);
                                }
                                break;
                            case 40:
                                if (sprite.dir == 1) {
                                    sprite.turn(Sprite.TRANS_MIRROR);
                                    sprite.setPos(spawns[k][2] + (level.tileWidth >> 1) - 1 << 6,
                                            spawns[k][3] + level.tileHeight - sprite.hitbox.y(0) - sprite.hitbox.height(0) << 6);
                                    break;
                                }
                                sprite.setPos(spawns[k][2] + (level.tileWidth >> 1) << 6, spawns[k][3] + level.tileHeight - sprite.hitbox.y(0) - sprite.hitbox.height(0) << 6);
                                break;
                            case 44:
                                // The boss drop marker is remembered so updateDefeated can place
                                // the goal item at it.
                                bossDrop = sprite;
                                sprite.setPos(spawns[k][2] + (level.tileWidth >> 1) << 6, spawns[k][3] - sprite.hitbox.y(0) << 6);
                                break;
                            case 48:
                                sprite.setPos(spawns[k][2] + (level.tileWidth >> 1) << 6, spawns[k][3] + (level.tileHeight >> 1) << 6);
                                if (sprite.param == 1) {
                                    sprite.setAnim(0, 1);
                                    // Drifting props move left only, at 64 or 128 depending on the
                                    // parameter.
                                    sprite.vx = -64;
                                    break;
                                }
                                sprite.setAnim(0, 0);
                                sprite.vx = -128;
                                break;
                            default:
                                sprite.setPos(spawns[k][2] + (level.tileWidth >> 1) << 6, spawns[k][3] + level.tileHeight - sprite.hitbox.y(0) - sprite.hitbox.height(0) + 2 << 6);
                                break;
                        }
                        break;
                    case 7:
                        switch (sprite.type) {
                            case 49:
                                // The parameter selects the animation, and with it how the effect
                                // is placed: 0 at the cell centre, 1 on the floor within three
                                // tiles either way, 2 anywhere within three columns and four rows.
                                sprite.setAnim(sprite.param, 0);
                                sprite.ints[0] = spawns[k][2] + (level.tileWidth >> 1);
                                sprite.ints[1] = spawns[k][3] + (level.tileHeight >> 1);
                                switch (sprite.anim) {
                                    case 0:
                                        sprite.setPos(sprite.ints[0] << 6, sprite.ints[1] << 6);
                                        break;
                                    case 1:
                                        sprite.setPos(sprite.ints[0] + GameUtil.randomInt(-3, 3) * level.tileWidth << 6,
                                                spawns[k][3] + level.tileHeight - sprite.hitbox.y(0) - sprite.hitbox.height(0) + 2 << 6);
                                        break;
                                    case 2:
                                        sprite.setPos(sprite.ints[0] + GameUtil.randomInt(-3, 3) * level.tileWidth << 6, sprite.ints[1] + GameUtil.randomInt(-4, 4) * level.tileHeight << 6);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                level.addSprite(sprite.layer, sprite);
            }
        }
    }

    /**
     * Mode 32 is cleared before the obstacles run so only a type 31 touched this frame can set it
     * again. updateObstacle returns false on every path, so obstacles leave only by scrolling off,
     * and never in act 4.
     */
    private void updateObstacles() {
        clearMode(32);
        Sprite2[] sprites;
        for (int k = (sprites = level.layers[0]).length - 1; k >= 0; k--) {
            if ((updateObstacle(sprites[k]) || isOffscreen(sprites[k])) && act != 4) {
                level.removeSprite(0, k);
            }
        }
    }

    private boolean updateObstacle(Sprite2 sprite) {
        switch (sprite.type) {
            case 30:
                // Looping obstacles take their frame from the global frame count instead of
                // advancing their own animation.
                sprite.frameIndex = (byte) (GameUtil.frameCount % sprite.frames[sprite.anim].length);
                if (Level.collides(player, 0, sprite, 0, false)) {
                    sprite.changeAnim(1);
                    break;
                }
                sprite.changeAnim(0);
                break;
            case 31:
                sprite.frameIndex = (byte) (GameUtil.frameCount % sprite.frames[sprite.anim].length);
                // Touching a type 31 sets mode 32. Once the player's hitbox top is at or below the
                // obstacle's y, the player dies: with the bigger hop of mode 16, or in the
                // held-item variant, which calls the held item back.
                if (Level.collides(player, 0, sprite, 0, false)) {
                    addMode(32);
                    if (player.y + player.hitbox.y(0) >= sprite.y) {
                        if (heldItem == null) {
                            addMode(16);
                            setPlayerState(1048576);
                            break;
                        }
                        setPlayerState(2097152);
                        heldItem.data[0] = 4;
                    }
                }
                break;
            case 34:
                switch (sprite.anim) {
                    case 0:
                        // A type 34 starts its animation when the player's box 1 touches it,
                        // unless the player is in one of the states in mask 14614528. It then
                        // falls with gravity 128 per frame once the animation is done.
                        if (Level.collides(player, 1, sprite, 0, false) && !isState(14614528)) {
                            sprite.setAnim(1, 0);
                        }
                        return false;
                    case 1:
                        if (sprite.advanceAnim()) {
                            sprite.setAnim(2, 0);
                        }
                        return false;
                    case 2:
                        sprite.vy += 128;
                        sprite.step();
                        return false;
                    default:
                        return false;
                }
            case 39:
                // For type 39, vx only marks whether it has finished: 0 while active, 1 once done.
                // It rises at 256 while the player is within three tiles to its left and its
                // bottom is below four tiles from the level bottom. Once the player is past it, it
                // sinks back to the floor row and then stops.
                if (sprite.vx == 0) {
                    if (sprite.x > player.x && sprite.x - player.x < 3 * level.tileWidth) {
                        if (sprite.y + sprite.hitbox.y(0) + sprite.hitbox.height(0) > level.levelHeight - 4 * level.tileHeight) {
                            sprite.vy = -256;
                            sprite.step();
                        }
                        break;
                    }
                    if (sprite.x + sprite.hitbox.x(0) + sprite.hitbox.width(0) < player.x + player.hitbox.x(0)) {
                        if (sprite.y + sprite.hitbox.y(0) + sprite.hitbox.height(0) < level.levelHeight - level.tileHeight) {
                            sprite.vy = 256;
                            sprite.step();
                            break;
                        }
                        sprite.vx = 1;
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Removes a prop when updateProp asks or when it has scrolled off the left, top or bottom.
     */
    private void updateProps() {
        Sprite2[] sprites;
        for (int k = (sprites = level.layers[6]).length - 1; k >= 0; k--) {
            if (updateProp(sprites[k]) || isOffscreen(sprites[k])) {
                level.removeSprite(6, k);
            }
        }
    }

    /**
     * Per-type prop behaviour; returns true when the prop should be removed.
     */
    private boolean updateProp(Sprite2 prop) {
        boolean remove = false;
        switch (prop.type) {
            case 28:
                // A type 28 in the right half of the level is the level end. A player at or past
                // it is stopped there with input off. A player in the air falls first (state 256),
                // so the end state starts after landing.
                if (prop.x > level.levelWidth >> 1) {
                    if (player.x >= prop.x) {
                        if (!isState(16777216)) {
                            stopSound();
                            player.setPos(prop.fx, player.fy);
                            inputEnabled = false;
                            player.vx = 0;
                            if (hasMode(1)) {
                                setPlayerState(256);
                                break;
                            }
                            setPlayerState(16777216);
                        }
                        break;
                    }
                    // While the player is more than half a view away the goal sparks every frame.
                    // Closer in, it sparks only when frameCount is a multiple of timer + 1 and
                    // timer grows each time, so sparks thin out as the player approaches.
                    if (prop.x - player.x > viewport.width >> 1) {
                        spawnSpark(prop.x + prop.hitbox.x(0) + GameUtil.randomInt(0, prop.hitbox.width(0)) << 6, prop.y + prop.hitbox.y(0) + GameUtil.randomInt(0, prop.hitbox.height(0)) << 6);
                        break;
                    }
                    if (GameUtil.frameCount % (prop.timer + 1) == 0) {
                        spawnSpark(prop.x + prop.hitbox.x(0) + GameUtil.randomInt(0, prop.hitbox.width(0)) << 6, prop.y + prop.hitbox.y(0) + GameUtil.randomInt(0, prop.hitbox.height(0)) << 6);
                        prop.timer++;
                    }
                    break;
                }
                spawnSpark(prop.x + prop.hitbox.x(0) + GameUtil.randomInt(0, prop.hitbox.width(0)) << 6, prop.y + prop.hitbox.y(0) + GameUtil.randomInt(0, prop.hitbox.height(0)) << 6);
                break;
            case 29:
            case 40:
                prop.frameIndex = (byte) (GameUtil.frameCount % prop.frames[prop.anim].length);
                break;
            case 33:
                if (prop.advanceAnim()) {
                    remove = true;
                }
                break;
            case 35:
                // The lift carrying the player is updated from the player's state 4096 instead, so
                // it is not moved twice in one frame.
                if (prop != ride) {
                    updateLift(prop);
                }
                break;
            case 36:
                // Type 36 swings on a 60-unit arm. ints[0] is the angle, ints[1] the angular speed
                // and ints[2], ints[3] the pivot. When the speed turns negative, the direction
                // flips and a new pivot is chosen so the current position is on the arc at angle
                // 50 (50 << 6 = 3200). Above angle 16 the speed grows and below it shrinks, so
                // each swing speeds up, brakes and reverses. A move blocked on bit 2 sets
                // direction 0, which stops it.
                if (prop.dir == 1) {
                    if (prop.ints[1] < 0) {
                        prop.setAnim(prop.anim, 1);
                        prop.dir = 3;
                        prop.ints[0] = 50;
                        prop.ints[2] = prop.fx - 60 * FixedMath.sin(3200);
                        prop.ints[3] = prop.fy - 60 * FixedMath.cos(3200);
                        prop.ints[1] = 0;
                        break;
                    }
                    if (prop.ints[0] < 16) {
                        prop.ints[1]--;
                    } else {
                        prop.ints[1]++;
                    }
                    prop.ints[0] -= prop.ints[1];
                    int targetX = prop.ints[2] - 60 * FixedMath.sin(prop.ints[0] << 6);
                    int targetY = prop.ints[3] + 60 * FixedMath.cos(prop.ints[0] << 6);
                    prop.vx = targetX - prop.fx;
                    prop.vy = targetY - prop.fy;
                    if ((level.moveSprite(prop, -1, true) & 2) != 0) {
                        prop.dir = 0;
                    }
                    break;
                }
                if (prop.dir == 3) {
                    if (prop.ints[1] < 0) {
                        prop.setAnim(prop.anim, 0);
                        prop.dir = 1;
                        prop.ints[0] = 50;
                        prop.ints[2] = prop.fx + 60 * FixedMath.sin(3200);
                        prop.ints[3] = prop.fy - 60 * FixedMath.cos(3200);
                        prop.ints[1] = 0;
                        break;
                    }
                    if (prop.ints[0] < 16) {
                        prop.ints[1]--;
                    } else {
                        prop.ints[1]++;
                    }
                    prop.ints[0] -= prop.ints[1];
                    int targetX = prop.ints[2] + 60 * FixedMath.sin(prop.ints[0] << 6);
                    int targetY = prop.ints[3] + 60 * FixedMath.cos(prop.ints[0] << 6);
                    prop.vx = targetX - prop.fx;
                    prop.vy = targetY - prop.fy;
                    if ((level.moveSprite(prop, -1, true) & 2) != 0) {
                        prop.dir = 0;
                    }
                }
                break;
            case 37:
                // A type 37 throws a type 38 drop straight up at -1024 each time its animation
                // completes.
                if (prop.advanceAnim()) {
                    prop.setAnim(0, 0);
                    Sprite2 drop;
                    (drop = templates[38].copy()).setPos(prop.fx, prop.y + prop.hitbox.y(0) << 6);
                    drop.data[0] = 1;
                    drop.vx = 0;
                    drop.vy = -1024;
                    level.addSprite(drop.layer, drop);
                }
                break;
            case 38:
                {
                    // Type 38 state 0 bobs in place; state 1 falls with gravity and, once
                    // moveSprite reports bit 2, plays its splash animation and spawns one more
                    // splash one width to the left at frame 3.
                    switch (prop.data[0]) {
                        case 0:
                            prop.vx = 0;
                            // Setting velocity to the frame-to-frame difference of a sine makes
                            // the total offset follow the sine itself, so the sprite oscillates
                            // around its start without drifting.
                            prop.vy = (FixedMath.sin(960 * GameUtil.frameCount) - FixedMath.sin(960 * (GameUtil.frameCount - 1))) * 4;
                            prop.step();
                            prop.applyPhysics();
                            break;
                        case 1:
                            switch (prop.anim) {
                                case 0:
                                    prop.applyPhysics();
                                    prop.vy += 128;
                                    if ((level.moveSprite(prop, -1, false) & 2) != 0) {
                                        prop.setAnim(1, 0);
                                    }
                                    break;
                                case 1:
                                    if (prop.advanceAnim()) {
                                        remove = true;
                                    }
                                    if (prop.frameIndex == 3) {
                                        Sprite2 splash;
                                        (splash = templates[38].copy()).setPos(prop.x - prop.hitbox.width(0) << 6, prop.fy);
                                        splash.data[0] = 1;
                                        splash.vx = 0;
                                        splash.vy = 0;
                                        splash.setAnim(1, 0);
                                        level.addSprite(splash.layer, splash);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    // While spinning (mode 2) the player is tested with box 2 instead of box 0;
                    // any contact with a type 38 hurts.
                    int box = 0;
                    if (hasMode(2)) {
                        box = 2;
                    }
                    if (Level.collides(player, box, prop, 0, false)) {
                        hurtPlayer();
                    }
                    break;
                }
            case 44:
                prop.applyPhysics();
                break;
            case 45:
                prop.applyPhysics();
                // Turns to face the player once the player is to its left, and never turns back.
                if (prop.x < player.x && prop.facing == 0) {
                    prop.turn(Sprite.TRANS_MIRROR);
                }
                break;
            case 48:
                prop.step();
                break;
            default:
                break;
        }
        return remove;
    }

    /**
     * Takes fixed-point coordinates and drops a type 47 spark there with a random animation and a
     * random downward speed between 128 and 320.
     */
    private void spawnSpark(int fx, int fy) {
        Sprite2 spark;
        (spark = templates[47].copy()).setPos(fx, fy);
        spark.setAnim(GameUtil.randomInt(0, 2), 0);
        spark.vy = GameUtil.randomInt(128, 320);
        level.addSprite(spark.layer, spark);
    }

    // Moving platform: dir 0 = down, 1 = carrying the player, 2 = up, 3 = released.
    private void updateLift(Sprite2 lift) {
        // Any lift not already ridden and not released catches the player on contact: its
        // animation changes and the player goes into state 4096, riding hidden inside it.
        lift.applyPhysics();
        if (ride == null && lift.dir != 3) {
            int box = 0;
            if (hasMode(2)) {
                box = 2;
            }
            if (Level.collides(player, box, lift, 0, false)) {
                ride = lift;
                lift.changeAnim(1);
                setPlayerState(4096);
            }
        }
        switch (lift.dir) {
            case 0:
                lift.vx = 0;
                lift.vy = 128;
                lift.step();
                lift.ints[1] += 128;
                // Travel alternates between down (dir 0) and up (dir 2) over ints[0] pixels,
                // counted in fixed units in ints[1]; reaching it resets the count and reverses.
                if (lift.ints[1] >= lift.ints[0] << 6) {
                    lift.ints[1] = 0;
                    lift.dir = 2;
                    return;
                }
                break;
            case 1:
                // Moves right only while carrying the player and until the travel distance is used
                // up, then stays put.
                if (lift == ride && lift.ints[1] < lift.ints[0] << 6) {
                    lift.vx = 128;
                    lift.vy = 0;
                    lift.step();
                    lift.ints[1] += 128;
                    return;
                }
                break;
            case 2:
                lift.vx = 0;
                lift.vy = -128;
                lift.step();
                lift.ints[1] += 128;
                if (lift.ints[1] >= lift.ints[0] << 6) {
                    lift.ints[1] = 0;
                    lift.dir = 0;
                    return;
                }
                break;
            case 3:
                lift.vx = 0;
                // A released lift flies up at 512 until it scrolls off the top and is culled.
                lift.vy = -512;
                lift.step();
                break;
            default:
                break;
        }
    }

    private void updateItems() {
        Sprite2[] sprites;
        for (int k = (sprites = level.layers[3]).length - 1; k >= 0; k--) {
            // A held type 5 item is never removed here, even offscreen, so it can follow the
            // player anywhere.
            if ((updateItem(sprites[k]) || isOffscreen(sprites[k])) && (sprites[k].type != 5 || heldItem != sprites[k])) {
                level.removeSprite(3, k);
            }
        }
    }

    /**
     * Item states in data[0]: 0 waiting, 1 flying off after pickup, 2 held, 3 being used, 4
     * returning to the dying player, 5 carried during respawn, and 6 the goal item. Returns true
     * when the item should be removed.
     */
    private boolean updateItem(Sprite2 item) {
        boolean remove = false;
        switch (item.data[0]) {
            case 0:
                item.applyPhysics();
                if (Level.collides(player, 0, item, 0, false)) {
                    // A type 5 becomes the held item instead of flying off; every other item jumps
                    // up at -640 and is culled once offscreen.
                    collectItem(item);
                    if (item.type == 5) {
                        heldItem = item;
                        item.data[0] = 2;
                        break;
                    }
                    item.data[0] = 1;
                    item.vx = 0;
                    item.vy = -640;
                }
                break;
            case 1:
                item.applyPhysics();
                item.step();
                break;
            case 2:
                item.applyPhysics();
                spawnEffect(item.x + item.hitbox.x(0) + GameUtil.randomInt(0, item.hitbox.width(0)), item.y + item.hitbox.y(0) + GameUtil.randomInt(0, item.hitbox.height(0)), 25);
                // The held item eases toward a point above the player's head. The pixel gap is
                // shifted left by 4 instead of 6, so it covers a quarter of the gap each frame.
                item.move(player.x - (item.hitbox.width(0) >> 1) - item.x << 4, player.y - item.hitbox.height(0) - item.y << 4);
                break;
            case 3:
                // When the use animation ends, the view effect 3 plays and the player starts the
                // pull state; the item is gone.
                if (item.advanceAnim()) {
                    viewport.effect = 3;
                    setPlayerState(262144);
                    heldItem = null;
                    remove = true;
                }
                break;
            case 4:
                // Eases a quarter of the way to the player each frame; the player's state 2097152
                // waits for this contact.
                item.move(player.x - item.x << 4, player.y - item.y << 4);
                break;
            case 5:
                item.applyPhysics();
                spawnEffect(item.x + item.hitbox.x(0) + GameUtil.randomInt(0, item.hitbox.width(0)), item.y + item.hitbox.y(0) + GameUtil.randomInt(0, item.hitbox.height(0)), 25);
                break;
            case 6:
                // The goal item sinks at 256 until it is four tiles above the level bottom. From
                // then on timer is non-zero, so it keeps bobbing even if the bob takes it lower.
                if (item.timer == 0 && item.y < level.levelHeight - 4 * level.tileHeight) {
                    item.vx = 0;
                    item.vy = 256;
                    item.step();
                } else {
                    item.timer++;
                    item.move(0, (FixedMath.sin(1280 * GameUtil.frameCount) - FixedMath.sin(1280 * (GameUtil.frameCount - 1))) * 6);
                }
                if (GameUtil.frameCount % 2 == 0) {
                    spawnSpark(item.x + item.hitbox.x(0) + GameUtil.randomInt(0, item.hitbox.width(0)) << 6, item.y + item.hitbox.y(0) + GameUtil.randomInt(0, item.hitbox.height(0)) << 6);
                }
                // Touching the goal item starts the goal dialogue (stage*3 + 2). The player waits
                // to land in state 67108864, and at stage 4 the epilogue flag is set for the end
                // of that dialogue.
                if (Level.collides(player, 0, item, 0, false)) {
                    remove = true;
                    setPlayerState(67108864);
                    loadDialog(stage * 3 + 2);
                    startDialog();
                    state = 1;
                    hudState = 2;
                    if (stage == 4) {
                        epilogue = true;
                    }
                }
                break;
            default:
                break;
        }
        return remove;
    }

    /**
     * Awards coins and score by type and refills health on type 4. Every 100 coins wrap to the
     * remainder and give a full refill: 97 coins plus a 10-coin item leave 7 coins and health 6.
     */
    private void collectItem(Sprite2 item) {
        Sound.play(3);
        switch (item.type) {
            case 1:
                coins++;
                score++;
                break;
            case 2:
                coins += 5;
                score += 5;
                break;
            case 3:
                coins += 10;
                score += 10;
                break;
            case 4:
                score += 80;
                health = 6;
                break;
            case 5:
                score += 20;
                break;
            default:
                break;
        }
        if (coins >= 100) {
            coins %= 100;
            health = 6;
        }
    }

    /**
     * Ordinary shots are culled when offscreen. Boss projectiles (type 41) are removed only when
     * their own update says so, since they may sit off the view edge.
     */
    private void updateProjectiles() {
        Sprite2[] sprites;
        for (int k = (sprites = level.layers[5]).length - 1; k >= 0; k--) {
            if (sprites[k].type != 41) {
                updateProjectile(sprites[k]);
                if (isOffscreen(sprites[k])) {
                    level.removeSprite(5, k);
                }
            } else if (updateBossProjectile(sprites[k])) {
                level.removeSprite(5, k);
            }
        }
    }

    /**
     * A shot in state 0 hurts on contact unless the player is spinning or in the item-use states
     * (mask 917504); in that case it is knocked away up and right at 640 and no longer hurts.
     */
    private void updateProjectile(Sprite2 shot) {
        shot.applyPhysics();
        shot.step();
        switch (shot.data[0]) {
            case 0:
                if (Level.collides(player, 0, shot, 0, false)) {
                    if (!hasMode(2) && !isState(917504)) {
                        hurtPlayer();
                        break;
                    }
                    shot.data[0] = 1;
                    shot.vx = 640;
                    shot.vy = -640;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Boss projectile states in data[0]: 0 strike warm-up, 1 active strike, 2 fading, 3 travelling
     * ground wave, 4 orbital. Every state hurts on contact, with box 2 while the player spins.
     */
    private boolean updateBossProjectile(Sprite2 shot) {
        boolean remove = false;
        // Without a boss every boss projectile is cleared at once.
        if (boss == null) {
            return true;
        }
        switch (shot.data[0]) {
            case 0:
                if (shot.advanceAnim()) {
                    shot.data[0] = 1;
                    shot.setAnim(1, 0);
                }
                break;
            case 1:
                shot.applyPhysics();
                // Active strikes fade out when the boss reaches step 4.
                if (boss.data[9] == 4) {
                    shot.data[0] = 2;
                    shot.setAnim(2, 0);
                }
                break;
            case 2:
                if (shot.advanceAnim()) {
                    remove = true;
                }
                break;
            case 3:
                // A wave segment adds the next segment one width further along its direction when
                // it reaches frame 3, so waves cross the floor one segment at a time. A segment is
                // removed when its animation ends or when the boss reaches step 4.
                if (!shot.advanceAnim() && boss.data[9] != 4) {
                    if (shot.frameIndex == 3) {
                        Sprite2 next = templates[41].copy();
                        if (shot.dir == 3) {
                            next.setPos(shot.x - shot.hitbox.width(0) << 6, shot.fy);
                        } else {
                            next.setPos(shot.x + shot.hitbox.width(0) << 6, shot.fy);
                        }
                        next.data[0] = 3;
                        next.setAnim(3, 0);
                        next.dir = shot.dir;
                        level.addSprite(next.layer, next);
                    }
                    break;
                }
                remove = true;
                break;
            case 4:
                // Orbitals grow their radius by 2 up to 26 and turn 30 per frame. The direction
                // depends on the boss's facing, and they are re-centred on the boss every frame.
                if (shot.ints[1] < 26) {
                    shot.ints[1] += 2;
                }
                shot.ints[0] += boss.facing == 0 ? 30 : -30;
                shot.setPos(boss.fx + shot.ints[1] * FixedMath.sin(shot.ints[0] << 6), boss.fy + shot.ints[1] * FixedMath.cos(shot.ints[0] << 6));
                // When the boss reaches step 1 the orbitals vanish and data[13] is cleared, so
                // spawnOrbitals may create a new set.
                if (boss.data[9] == 1) {
                    remove = true;
                    boss.data[13] = 0;
                }
                break;
            default:
                break;
        }
        int box = 0;
        if (hasMode(2)) {
            box = 2;
        }
        if (Level.collides(player, box, shot, 0, false)) {
            hurtPlayer();
        }
        return remove;
    }

    /**
     * Records each enemy's y before it moves in ints[1]; the stomp test in checkEnemyContacts
     * compares against that value, so every enemy needs an ints array of at least two.
     */
    private void updateEnemies() {
        Sprite2[] sprites;
        for (int k = (sprites = level.layers[2]).length - 1; k >= 0; k--) {
            sprites[k].ints[1] = sprites[k].y;
            if (sprites[k].type != 18) {
                updateEnemy(sprites[k]);
                if (isOffscreen(sprites[k])) {
                    level.removeSprite(2, k);
                }
            } else if (updateBoss(sprites[k])) {
                level.removeSprite(2, k);
            }
        }
    }

    // data[2] selects which slot of data holds the current behaviour code.
    private void updateEnemy(Sprite2 enemy) {
        switch (enemy.data[enemy.data[2]]) {
            case 0:
                {
                    enemy.applyPhysics();
                    // Behaviour 0 only walks on frame 0 of its animation, so it advances in steps.
                    if (enemy.frameIndex == 0) {
                        enemy.vx = -enemy.ints[0];
                    } else {
                        enemy.vx = 0;
                    }
                    enemy.vy += 128;
                    level.moveSprite(enemy, -1, false);
                    return;
                }
            case 1:
                {
                    enemy.applyPhysics();
                    enemy.vx = -enemy.ints[0];
                    enemy.vy += 128;
                    level.moveSprite(enemy, -1, false);
                    return;
                }
            case 2:
                {
                    // Behaviours 2 and 3 are the ridden or released type 8. Behaviour 2 moves
                    // right at 192, and behaviour 3 bounces between walls at 512, turning when
                    // moveSprite reports bits 0xc. Both knock out any enemy they touch.
                    if (enemy.anim == 1 && enemy.advanceAnim()) {
                        enemy.setAnim(2, 0);
                    }
                    enemy.applyPhysics();
                    enemy.vx = 192;
                    enemy.vy += 128;
                    level.moveSprite(enemy, -1, false);
                    hitOtherEnemies(enemy);
                    return;
                }
            case 3:
                if (enemy.anim == 1 && enemy.advanceAnim()) {
                    enemy.setAnim(2, 0);
                }
                if (enemy.dir == 3) {
                    enemy.applyPhysics();
                    enemy.vx = 512;
                    enemy.vy += 128;
                    if ((level.moveSprite(enemy, -1, false) & 0xc) != 0) {
                        enemy.dir = 1;
                    }
                } else {
                    enemy.restartAnim();
                    enemy.vx = -512;
                    enemy.vy += 128;
                    if ((level.moveSprite(enemy, -1, false) & 0xc) != 0) {
                        enemy.dir = 3;
                    }
                }
                hitOtherEnemies(enemy);
                return;
            case 4:
                enemy.applyPhysics();
                enemy.vx = -enemy.ints[0];
                // Flies left at its speed while the sine-difference velocity makes it bob.
                enemy.vy = (FixedMath.sin(GameUtil.frameCount * 1920) - FixedMath.sin((GameUtil.frameCount - 1) * 1920)) * 2;
                enemy.step();
                return;
            case 5:
                // Behaviour 5 repeats a hop cycle. When animation 0 ends it jumps at -1024
                // (animation 3), switches to animation 4 once it starts falling, and returns to
                // animation 0 when it lands.
                switch (enemy.anim) {
                    case 0:
                        if (enemy.advanceAnim()) {
                            enemy.vx = -enemy.ints[0];
                            enemy.vy = -1024;
                            enemy.setAnim(3, 0);
                        }
                        break;
                    case 3:
                        {
                            enemy.advanceAnim();
                            enemy.vy += 128;
                            enemy.vx = -enemy.ints[0];
                            level.moveSprite(enemy, -1, false);
                            if (enemy.vy >= 0) {
                                enemy.setAnim(4, 0);
                            }
                            break;
                        }
                    case 4:
                        enemy.vy += 128;
                        enemy.vx = -enemy.ints[0];
                        if ((level.moveSprite(enemy, -1, false) & 2) != 0) {
                            enemy.setAnim(0, 0);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 6:
                switch (enemy.anim) {
                    case 0:
                        enemy.applyPhysics();
                        // Attacks (animation 3) when the player is ahead of it on the left and the
                        // gap to the far edge of the player's box 3 is under 33 pixels.
                        if (enemy.x > player.x && enemy.x - player.x - player.hitbox.x(3) - player.hitbox.width(3) < 33) {
                            enemy.setAnim(3, 0);
                        }
                        break;
                    case 3:
                        if (enemy.advanceAnim()) {
                            enemy.setAnim(0, 0);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 7:
                {
                    enemy.applyPhysics();
                    enemy.vx = -enemy.ints[0];
                    enemy.vy += 128;
                    level.moveSprite(enemy, -1, false);
                    // Any enemy in this behaviour keeps the view shaking and breaks tile 6 under
                    // any corner of its box 2.
                    shaking = true;
                    int[][] corners = {{left(enemy, 2), top(enemy, 2)}, {left(enemy, 2), bottom(enemy, 2)}, {right(enemy, 2), top(enemy, 2)},
                            {right(enemy, 2), bottom(enemy, 2)}};
                    for (int k = 0; k < corners.length; k++) {
                        int col = corners[k][0] / level.tileWidth;
                        int row = corners[k][1] / level.tileHeight;
                        if (tileAt(col, row) == 6) {
                            level.setTile(-1, col, row, false, false);
                            Sprite2 debris;
                            (debris = templates[33].copy()).setPos(col * level.tileWidth + (level.tileWidth >> 1) << 6, row * level.tileHeight + (level.tileHeight >> 1) << 6);
                            level.addSprite(debris.layer, debris);
                        }
                    }
                    return;
                }
            case 8:
                switch (enemy.anim) {
                    case 0:
                        enemy.applyPhysics();
                        // Behaviour 8 aims only when fully inside the visible width and the player
                        // is to its left. At the end of the aim animation it fires a type 15
                        // bullet toward the player, using the angle from the bullet to the player.
                        if (isInRange(enemy) && enemy.x > player.x) {
                            enemy.setAnim(4, 0);
                        }
                        break;
                    case 4:
                        if (enemy.advanceAnim()) {
                            Sprite2 bullet;
                            (bullet = templates[15].copy()).setPos(enemy.x - 2 << 6, enemy.fy);
                            int angle = FixedMath.atan2(bullet.fx - player.fx, bullet.fy - player.fy);
                            bullet.vx = -FixedMath.sin(angle) * 10;
                            bullet.vy = -FixedMath.cos(angle) * 10;
                            level.addSprite(bullet.layer, bullet);
                            enemy.setAnim(5, 0);
                        }
                        break;
                    case 5:
                        if (enemy.advanceAnim()) {
                            enemy.setAnim(0, 0);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 9:
                switch (enemy.anim) {
                    case 0:
                        enemy.applyPhysics();
                        enemy.vx = -enemy.ints[0];
                        enemy.step();
                        if (isInRange(enemy)) {
                            enemy.setAnim(3, 0);
                        }
                        break;
                    case 3:
                        if (enemy.advanceAnim()) {
                            // At the end of its attack animation it either flies level, if its box
                            // 2 bottom is already at or below the player's feet, or dives at 1024,
                            // moving left at 512 either way.
                            if (enemy.y + enemy.hitbox.y(2) + enemy.hitbox.height(2) >= player.y + player.hitbox.y(0) + player.hitbox.height(0)) {
                                enemy.vy = 0;
                                enemy.step();
                            } else {
                                enemy.vy = 1024;
                            }
                            enemy.vx = -512;
                            enemy.step();
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 100:
                enemy.applyPhysics();
                return;
            case 103:
                // Pulled enemies (103) wait while the player's pull counter is 8 or less, and move
                // while it is 9 to 20. That is twelve frames, each covering a twelfth of the
                // distance pullEnemies set, so they arrive at the pull point. Above 20 they freeze
                // until the blast.
                if (player.data[6] <= 20) {
                    if (player.data[6] > 8) {
                        enemy.step();
                        enemy.suspended = false;
                        return;
                    }
                    break;
                }
                enemy.suspended = true;
                break;
            default:
                break;
        }
    }

    /**
     * Any other enemy touching this one is knocked into the defeated layer for 8 points and a
     * combo step. The outer loop goes backwards, so removing index k does not skip the next entry.
     */
    private void hitOtherEnemies(Sprite2 enemy) {
        Sprite2[] sprites;
        for (int k = (sprites = level.layers[2]).length - 1; k >= 0; k--) {
            if (Level.collides(enemy, 0, sprites[k], 0, false) && sprites[k] != enemy) {
                spawnEffect(sprites[k].x, sprites[k].y, 24);
                Sound.play(8);
                score += 8;
                addCombo();
                sprites[k].data[2] = 6;
                sprites[k].vx = 512;
                sprites[k].vy = -1024;
                sprites[k].setAnim(2, 0);
                sprites[k].priority = 13;
                level.addSprite(1, sprites[k]);
                level.removeSprite(2, k);
            }
        }
    }

    /**
     * Ends a stun. Ordinary enemies go back to their normal behaviour slot, and the boss goes back
     * to its pattern at a recovery step that depends on the stage.
     */
    private void recoverEnemy(Sprite2 enemy) {
        if (enemy.type != 18) {
            enemy.data[2] = 3;
            enemy.setAnim(0, 0);
            return;
        }
        enemy.data[2] = 8;
        switch (stage) {
            case 0:
                enemy.data[9] = 2;
                enemy.setAnim(0, 0);
                return;
            case 1:
                enemy.data[9] = 4;
                enemy.setAnim(10, 0);
                // The stage 1 boss is pushed away facing the player's direction at 1024, which
                // pattern 2's step 4 then slows by 128 per frame to a stop after 8 frames.
                if (enemy.facing != player.facing) {
                    enemy.turn(Sprite.TRANS_MIRROR);
                }
                enemy.vx = enemy.facing == 0 ? 1024 : -1024;
                return;
            case 2:
                enemy.data[9] = 5;
                enemy.setAnim(9, 0);
                return;
            case 3:
                enemy.data[9] = 5;
                enemy.setAnim(9, 0);
                return;
            case 4:
                enemy.data[9] = 5;
                enemy.setAnim(9, 0);
                spawnOrbitals();
                break;
            default:
                break;
        }
    }

    // data[8] holds the boss pattern (stage + 1), data[9] the step within it.
    private boolean updateBoss(Sprite2 enemy) {
        // Returns true when the sprite should leave its current layer; for the pattern-5 decoys it
        // also moves them to layer 1 first.
        boolean remove = false;
        switch (enemy.data[enemy.data[2]]) {
            case 0:
                facePlayer(enemy);
                bob(enemy);
                enemy.applyPhysics();
                break;
            case 1:
                // Pattern 1 (stage 0): patrol the right half at 256, wind up (animation 1) when
                // the player is within five tiles, then dash at 640 until more than six tiles
                // away. Step 3 is the recovery after a stomp that leads back to the dash.
                switch (enemy.data[9]) {
                    case 0:
                        bob(enemy);
                        enemy.applyPhysics();
                        enemy.vx = enemy.facing == 0 ? -256 : 256;
                        enemy.step();
                        // reachedEdge keeps every boss pattern inside the right half of the level.
                        if (reachedEdge(enemy)) {
                            enemy.turn(Sprite.TRANS_MIRROR);
                        }
                        if (Math.abs(enemy.x - player.x) < 5 * level.tileWidth) {
                            enemy.data[9] = 1;
                            enemy.setAnim(1, 0);
                        }
                        break;
                    case 1:
                        bob(enemy);
                        if (enemy.advanceAnim()) {
                            enemy.data[9] = 2;
                            enemy.setAnim(2, 0);
                        }
                        break;
                    case 2:
                        bob(enemy);
                        enemy.applyPhysics();
                        enemy.vx = enemy.facing == 0 ? -640 : 640;
                        enemy.vy = 0;
                        enemy.step();
                        if (Math.abs(enemy.x - player.x) > 6 * level.tileWidth) {
                            enemy.data[9] = 0;
                            enemy.setAnim(0, 0);
                        }
                        break;
                    case 3:
                        if (enemy.advanceAnim()) {
                            enemy.data[9] = 2;
                            enemy.setAnim(2, 0);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (enemy.data[9]) {
                    case 0:
                        bob(enemy);
                        enemy.applyPhysics();
                        enemy.vx = enemy.facing == 0 ? -256 : 256;
                        enemy.step();
                        if (reachedEdge(enemy)) {
                            enemy.turn(Sprite.TRANS_MIRROR);
                            // Pattern 2 (stage 1) moves at random, at each edge, to one of two
                            // heights: five tiles above the floor, or on the floor row. It then
                            // allows one pause at the three-quarter line.
                            if (GameUtil.randomInt(0, 1) == 0) {
                                enemy.setPos(enemy.fx, level.levelHeight - 5 * level.tileHeight - player.hitbox.y(0) - player.hitbox.height(0) + 2 << 6);
                            } else {
                                enemy.setPos(enemy.fx, level.levelHeight - level.tileHeight - player.hitbox.y(0) - player.hitbox.height(0) + 2 << 6);
                            }
                            enemy.data[10] = 1;
                            break;
                        }
                        // The vertical check uses tileWidth, not tileHeight; the player must be in
                        // front of the boss by its facing (0 faces left, 2 faces right).
                        if (Math.abs(enemy.x - player.x) < 5 * level.tileWidth && Math.abs(enemy.y - player.y) < 2 * level.tileWidth
                                && (enemy.facing == 0 && player.x < enemy.x || enemy.facing == 2 && player.x > enemy.x)) {
                            enemy.data[9] = 2;
                            enemy.setAnim(4, 0);
                            enemy.data[10] = 0;
                            break;
                        }
                        if (enemy.data[10] == 1) {
                            // The three-quarter line: with a 480-pixel level it is 240 + 120 =
                            // 360, crossed in the direction of travel.
                            int turnX = (level.levelWidth >> 1) + (level.levelWidth >> 2);
                            if (enemy.x >= turnX && enemy.facing == 2 || enemy.x <= turnX && enemy.facing == 0) {
                                enemy.data[9] = 1;
                                enemy.setAnim(3, 0);
                                enemy.data[10] = 0;
                                if (GameUtil.randomInt(0, 1) == 0) {
                                    enemy.turn(Sprite.TRANS_MIRROR);
                                }
                            }
                        }
                        break;
                    case 1:
                        bob(enemy);
                        enemy.applyPhysics();
                        if (Math.abs(enemy.x - player.x) < 5 * level.tileWidth && Math.abs(enemy.y - player.y) < 2 * level.tileWidth
                                && (enemy.facing == 0 && player.x < enemy.x || enemy.facing == 2 && player.x > enemy.x)) {
                            enemy.data[9] = 2;
                            enemy.setAnim(4, 0);
                        }
                        break;
                    case 2:
                        bob(enemy);
                        if (enemy.advanceAnim()) {
                            enemy.data[9] = 3;
                            enemy.setAnim(5, 0);
                        }
                        break;
                    case 3:
                        bob(enemy);
                        enemy.applyPhysics();
                        enemy.vx = enemy.facing == 0 ? -640 : 640;
                        enemy.vy = 0;
                        enemy.step();
                        if (Math.abs(enemy.x - player.x) > 6 * level.tileWidth) {
                            enemy.data[9] = 0;
                            enemy.setAnim(3, 0);
                        }
                        break;
                    case 4:
                        // After the stage 1 push, vx falls by 128 each frame toward zero; then the
                        // boss winds up again.
                        if (enemy.vx != 0) {
                            enemy.vx += enemy.facing == 0 ? -128 : 128;
                            enemy.step();
                            break;
                        }
                        enemy.data[9] = 2;
                        enemy.setAnim(4, 0);
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                // Pattern 3 (stage 2): a high pass at three-quarter width charges a strike.
                // Reaching an edge drops the boss to the floor row for a ground pass (step 3), and
                // the next edge lifts it back eight tiles up. data[10] allows only one strike per
                // high pass.
                switch (enemy.data[9]) {
                    case 0:
                        bob(enemy);
                        enemy.applyPhysics();
                        enemy.vx = enemy.facing == 0 ? -256 : 256;
                        enemy.step();
                        if (reachedEdge(enemy)) {
                            enemy.turn(Sprite.TRANS_MIRROR);
                            enemy.setPos(enemy.fx, level.levelHeight - level.tileHeight - player.hitbox.y(0) - player.hitbox.height(0) + 2 << 6);
                            enemy.data[9] = 3;
                            enemy.data[10] = 0;
                            break;
                        }
                        if (enemy.data[10] == 0) {
                            int turnX = (level.levelWidth >> 1) + (level.levelWidth >> 2);
                            if (enemy.x >= turnX && enemy.facing == 2 || enemy.x <= turnX && enemy.facing == 0) {
                                enemy.data[9] = 1;
                                enemy.setAnim(7, 0);
                                enemy.data[10] = 1;
                                facePlayer(enemy);
                            }
                        }
                        break;
                    case 1:
                        bob(enemy);
                        if (enemy.advanceAnim()) {
                            enemy.data[9] = 2;
                            enemy.setAnim(8, 0);
                            // Sixteen frames of strike charge; the lightning is drawn while
                            // data[11] is positive, and the strikes fall when it reaches 3.
                            enemy.data[11] = 16;
                            pickStrikePoints();
                        }
                        break;
                    case 2:
                        enemy.data[11]--;
                        enemy.applyPhysics();
                        if (enemy.data[11] <= 0) {
                            enemy.data[9] = 0;
                            enemy.setAnim(6, 0);
                            facePlayer(enemy);
                            break;
                        }
                        if (enemy.data[11] == 3) {
                            spawnStrikes();
                        }
                        break;
                    case 3:
                        bob(enemy);
                        enemy.applyPhysics();
                        enemy.vx = enemy.facing == 0 ? -256 : 256;
                        enemy.step();
                        if (reachedEdge(enemy)) {
                            enemy.turn(Sprite.TRANS_MIRROR);
                            enemy.setPos(enemy.fx, level.levelHeight - 8 * level.tileHeight - player.hitbox.y(0) - player.hitbox.height(0) + 2 << 6);
                            enemy.data[9] = 0;
                            break;
                        }
                        // On the ground pass, the boss winds up (step 4) and dashes (step 5) when
                        // the player is in front within five tiles, returning to ground patrol
                        // past six tiles.
                        if (Math.abs(enemy.x - player.x) < 5 * level.tileWidth && (enemy.facing == 0 && player.x < enemy.x || enemy.facing == 2 && player.x > enemy.x)) {
                            enemy.data[9] = 4;
                            enemy.setAnim(7, 0);
                        }
                        break;
                    case 4:
                        bob(enemy);
                        if (enemy.advanceAnim()) {
                            enemy.data[9] = 5;
                            enemy.setAnim(9, 0);
                        }
                        break;
                    case 5:
                        bob(enemy);
                        enemy.applyPhysics();
                        enemy.vx = enemy.facing == 0 ? -640 : 640;
                        enemy.vy = 0;
                        enemy.step();
                        if (Math.abs(enemy.x - player.x) > 6 * level.tileWidth) {
                            enemy.data[9] = 3;
                            enemy.setAnim(6, 0);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                // Pattern 4 (stage 3) uses exactly the same steps as pattern 3.
                switch (enemy.data[9]) {
                    case 0:
                        bob(enemy);
                        enemy.applyPhysics();
                        enemy.vx = enemy.facing == 0 ? -256 : 256;
                        enemy.step();
                        if (reachedEdge(enemy)) {
                            enemy.turn(Sprite.TRANS_MIRROR);
                            enemy.setPos(enemy.fx, level.levelHeight - level.tileHeight - player.hitbox.y(0) - player.hitbox.height(0) + 2 << 6);
                            enemy.data[9] = 3;
                            enemy.data[10] = 0;
                            break;
                        }
                        if (enemy.data[10] == 0) {
                            int turnX = (level.levelWidth >> 1) + (level.levelWidth >> 2);
                            if (enemy.x >= turnX && enemy.facing == 2 || enemy.x <= turnX && enemy.facing == 0) {
                                enemy.data[9] = 1;
                                enemy.setAnim(7, 0);
                                enemy.data[10] = 1;
                                facePlayer(enemy);
                            }
                        }
                        break;
                    case 1:
                        bob(enemy);
                        if (enemy.advanceAnim()) {
                            enemy.data[9] = 2;
                            enemy.setAnim(8, 0);
                            enemy.data[11] = 16;
                            pickStrikePoints();
                        }
                        break;
                    case 2:
                        enemy.data[11]--;
                        enemy.applyPhysics();
                        if (enemy.data[11] <= 0) {
                            enemy.data[9] = 0;
                            enemy.setAnim(6, 0);
                            facePlayer(enemy);
                            break;
                        }
                        if (enemy.data[11] == 3) {
                            spawnStrikes();
                        }
                        break;
                    case 3:
                        bob(enemy);
                        enemy.applyPhysics();
                        enemy.vx = enemy.facing == 0 ? -256 : 256;
                        enemy.step();
                        if (reachedEdge(enemy)) {
                            enemy.turn(Sprite.TRANS_MIRROR);
                            enemy.setPos(enemy.fx, level.levelHeight - 8 * level.tileHeight - player.hitbox.y(0) - player.hitbox.height(0) + 2 << 6);
                            enemy.data[9] = 0;
                            break;
                        }
                        if (Math.abs(enemy.x - player.x) < 5 * level.tileWidth && (enemy.facing == 0 && player.x < enemy.x || enemy.facing == 2 && player.x > enemy.x)) {
                            enemy.data[9] = 4;
                            enemy.setAnim(7, 0);
                        }
                        break;
                    case 4:
                        bob(enemy);
                        if (enemy.advanceAnim()) {
                            enemy.data[9] = 5;
                            enemy.setAnim(9, 0);
                        }
                        break;
                    case 5:
                        bob(enemy);
                        enemy.applyPhysics();
                        enemy.vx = enemy.facing == 0 ? -640 : 640;
                        enemy.vy = 0;
                        enemy.step();
                        if (Math.abs(enemy.x - player.x) > 6 * level.tileWidth) {
                            enemy.data[9] = 3;
                            enemy.setAnim(6, 0);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                // Pattern 5 (stage 4): like pattern 3, but at the three-quarter line the boss
                // splits into three sprites orbiting its position. data[12] stores the orbit
                // direction, 3 when facing left and 1 otherwise.
                switch (enemy.data[9]) {
                    case 0:
                        bob(enemy);
                        enemy.applyPhysics();
                        enemy.vx = enemy.facing == 0 ? -256 : 256;
                        enemy.step();
                        if (reachedEdge(enemy)) {
                            enemy.turn(Sprite.TRANS_MIRROR);
                            enemy.setPos(enemy.fx, level.levelHeight - level.tileHeight - player.hitbox.y(0) - player.hitbox.height(0) + 2 << 6);
                            enemy.data[9] = 3;
                            enemy.data[10] = 0;
                            break;
                        }
                        if (enemy.data[10] == 0) {
                            int turnX = (level.levelWidth >> 1) + (level.levelWidth >> 2);
                            if (enemy.x >= turnX && enemy.facing == 2 || enemy.x <= turnX && enemy.facing == 0) {
                                if (enemy.facing == 0) {
                                    enemy.data[12] = 3;
                                } else {
                                    enemy.data[12] = 1;
                                }
                                enemy.data[9] = 1;
                                splitBoss();
                                enemy.setAnim(6, 0);
                                enemy.data[10] = 1;
                            }
                        }
                        break;
                    case 1:
                        facePlayer(enemy);
                        // Orbiting sprites grow their radius by 2 up to 30, then start a 16-frame
                        // charge; only the real boss picks strike points. Each copy starts 120
                        // apart in angle, and all turn 20 per frame in the boss's direction.
                        if (enemy.ints[11] < 30) {
                            enemy.ints[11] += 2;
                        } else {
                            enemy.data[9] = 2;
                            enemy.data[11] = 16;
                            if (enemy == boss) {
                                pickStrikePoints();
                            }
                        }
                        enemy.ints[10] += boss.data[12] == 3 ? 20 : -20;
                        enemy.setPos(enemy.ints[8] + enemy.ints[11] * FixedMath.sin(enemy.ints[10] << 6), enemy.ints[9] + enemy.ints[11] * FixedMath.cos(enemy.ints[10] << 6));
                        enemy.applyPhysics();
                        break;
                    case 2:
                        enemy.data[11]--;
                        facePlayer(enemy);
                        enemy.ints[10] += boss.data[12] == 3 ? 20 : -20;
                        enemy.setPos(enemy.ints[8] + enemy.ints[11] * FixedMath.sin(enemy.ints[10] << 6), enemy.ints[9] + enemy.ints[11] * FixedMath.cos(enemy.ints[10] << 6));
                        enemy.applyPhysics();
                        if (enemy.data[11] <= 0) {
                            // When the charge ends the real boss resumes patrolling and releases
                            // its orbitals. The decoys switch to behaviour slot 6 with code 6, and
                            // move to layer 1 to play animation 13 and vanish.
                            if (enemy == boss) {
                                enemy.data[9] = 0;
                                enemy.setAnim(6, 0);
                                facePlayer(enemy);
                                spawnOrbitals();
                                break;
                            }
                            enemy.data[2] = 6;
                            enemy.data[6] = 6;
                            enemy.setAnim(13, 0);
                            level.addSprite(1, enemy);
                            remove = true;
                            break;
                        }
                        if (enemy.data[11] == 3 && enemy == boss) {
                            spawnStrikes();
                        }
                        break;
                    case 3:
                        bob(enemy);
                        enemy.applyPhysics();
                        enemy.vx = enemy.facing == 0 ? -256 : 256;
                        enemy.step();
                        if (reachedEdge(enemy)) {
                            enemy.turn(Sprite.TRANS_MIRROR);
                            enemy.setPos(enemy.fx, level.levelHeight - 8 * level.tileHeight - player.hitbox.y(0) - player.hitbox.height(0) + 2 << 6);
                            enemy.data[9] = 0;
                            break;
                        }
                        if (Math.abs(enemy.x - player.x) < 5 * level.tileWidth && (enemy.facing == 0 && player.x < enemy.x || enemy.facing == 2 && player.x > enemy.x)) {
                            enemy.data[9] = 4;
                            enemy.setAnim(7, 0);
                        }
                        break;
                    case 4:
                        bob(enemy);
                        if (enemy.advanceAnim()) {
                            enemy.data[9] = 5;
                            enemy.setAnim(9, 0);
                        }
                        break;
                    case 5:
                        bob(enemy);
                        enemy.applyPhysics();
                        enemy.vx = enemy.facing == 0 ? -640 : 640;
                        enemy.vy = 0;
                        enemy.step();
                        if (Math.abs(enemy.x - player.x) > 6 * level.tileWidth) {
                            // After a ground dash the boss goes back to ground patrol only if it
                            // has not used its split on this pass.
                            if (enemy.data[10] == 0) {
                                enemy.data[9] = 3;
                            } else {
                                enemy.data[9] = 0;
                            }
                            enemy.setAnim(6, 0);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                if (enemy.advanceAnim()) {
                    remove = true;
                }
                break;
            case 100:
                enemy.applyPhysics();
                break;
            // Codes 102 and 111 fly off up and right at 512 per axis, differing only in the facing
            // they force. When offscreen, boss is set to null, which updateDefeated uses to drop
            // the goal item.
            case 102:
                enemy.applyPhysics();
                if (enemy.facing == 2) {
                    enemy.turn(Sprite.TRANS_MIRROR);
                }
                enemy.vx = 512;
                enemy.vy = -512;
                enemy.step();
                if (isOffscreen(enemy)) {
                    boss = null;
                    remove = true;
                }
                break;
            case 110:
                // Hover in place, used while a beaten boss waits for its dialogue to finish.
                enemy.applyPhysics();
                bob(enemy);
                break;
            case 111:
                if (enemy.facing == 0) {
                    enemy.turn(Sprite.TRANS_MIRROR);
                }
                enemy.vx = 512;
                enemy.vy = -512;
                enemy.step();
                if (isOffscreen(enemy)) {
                    boss = null;
                    remove = true;
                }
                break;
            default:
                break;
        }
        return remove;
    }

    /**
     * Chooses three strike x positions, one in each third of the right half between a tile in from
     * the middle and two tiles in from the right, all on the floor row. For a 480-pixel level with
     * 16-pixel tiles, start is 256 and each third is 69 wide.
     */
    private void pickStrikePoints() {
        int start = (level.levelWidth >> 1) + level.tileWidth;
        int span = ((level.levelWidth >> 1) - (level.tileWidth << 1)) / 3;
        for (int k = 0; k < 3; k++) {
            boss.ints[k * 2 + 2] = start + k * span + GameUtil.randomInt(0, span);
            boss.ints[k * 2 + 1 + 2] = level.levelHeight - level.tileHeight;
        }
    }

    /**
     * Stage 2 drops three strikes. Stages 3 and 4 also send a ground wave from each strike point
     * toward the player's side, direction 1 moving right and 3 moving left.
     */
    private void spawnStrikes() {
        for (int k = 0; k < 3; k++) {
            switch (stage) {
                case 2:
                    {
                        Sprite2 strike;
                        (strike = templates[41].copy()).setPos(boss.ints[k * 2 + 2] << 6, boss.ints[k * 2 + 1 + 2] - strike.offsetY - strike.height() + 2 << 6);
                        strike.data[0] = 0;
                        strike.setAnim(0, 0);
                        level.addSprite(strike.layer, strike);
                        break;
                    }
                case 3:
                case 4:
                    {
                        Sprite2 wave;
                        (wave = templates[41].copy()).setPos(boss.ints[k * 2 + 2] << 6, boss.ints[k * 2 + 1 + 2] - wave.offsetY - wave.height() + 2 << 6);
                        wave.data[0] = 3;
                        wave.setAnim(3, 0);
                        if (player.x > wave.x) {
                            wave.dir = 1;
                        } else {
                            wave.dir = 3;
                        }
                        level.addSprite(wave.layer, wave);
                        Sprite2 strike;
                        (strike = templates[41].copy()).setPos(boss.ints[k * 2 + 2] << 6, boss.ints[k * 2 + 1 + 2] - strike.offsetY - strike.height() + 2 << 6);
                        strike.data[0] = 0;
                        strike.setAnim(0, 0);
                        level.addSprite(strike.layer, strike);
                        break;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Creates three orbitals at angles 0, 120 and 240 around the boss. data[13] blocks a second
     * set until the orbitals are removed.
     */
    private void spawnOrbitals() {
        if (boss.data[13] == 0) {
            for (int k = 0; k < 3; k++) {
                Sprite2 orbital;
                (orbital = templates[41].copy()).setPos(boss.fx, boss.fy);
                orbital.data[0] = 4;
                orbital.setAnim(1, 0);
                orbital.ints[0] = k * 120;
                level.addSprite(orbital.layer, orbital);
            }
            boss.data[13] = 1;
            return;
        }
    }

    /**
     * Adds two copies of the boss template at the boss position. Every sprite in the enemy layer,
     * the boss included, then gets pattern 5 step 1, the boss's hit points, flags and orbit
     * direction, and an angle of 120 times its index. One of the three becomes the new tracked
     * boss at random. This assumes no other enemies are in the layer.
     */
    private void splitBoss() {
        for (int k = 0; k < 2; k++) {
            Sprite2 clone;
            (clone = templates[18].copy()).setPos(boss.fx, boss.fy);
            level.addSprite(clone.layer, clone);
        }
        Sprite2[] sprites;
        for (int k = (sprites = level.layers[2]).length - 1; k >= 0; k--) {
            sprites[k].setAnim(6, 0);
            sprites[k].data[0] = boss.data[0];
            sprites[k].data[1] = boss.data[1];
            sprites[k].data[2] = 8;
            sprites[k].data[8] = 5;
            sprites[k].data[9] = 1;
            sprites[k].data[10] = 1;
            sprites[k].data[12] = boss.data[12];
            sprites[k].ints[8] = boss.fx;
            sprites[k].ints[9] = boss.fy;
            sprites[k].ints[10] = 120 * k;
            sprites[k].ints[11] = 0;
        }
        boss = sprites[GameUtil.randomInt(0, 2)];
    }

    /**
     * True when a right-facing sprite's left edge has passed the level's right edge, or a
     * left-facing sprite's right edge has reached the level's middle.
     */
    private boolean reachedEdge(Sprite2 sprite) {
        if (sprite.x + sprite.offsetX >= level.levelWidth && sprite.facing == 2 || sprite.x + sprite.offsetX + sprite.width() <= level.levelWidth >> 1 && sprite.facing == 0) {
            return true;
        }
        return false;
    }

    /**
     * Applies one step of a sine bob of amplitude 4 sine units, using the sine difference so the
     * sprite returns to its base height each cycle.
     */
    private static void bob(Sprite2 sprite) {
        sprite.move(0, (FixedMath.sin(960 * GameUtil.frameCount) - FixedMath.sin(960 * (GameUtil.frameCount - 1))) * 4);
    }

    /**
     * Facing 2 means facing right and 0 left, matching the velocity signs used by the boss
     * patterns.
     */
    private void facePlayer(Sprite2 sprite) {
        if (sprite.x > player.x && sprite.facing == 2 || sprite.x < player.x && sprite.facing == 0) {
            sprite.turn(Sprite.TRANS_MIRROR);
        }
    }

    /**
     * Defeated sprites fall or fly until culled. A boss here runs its own update, and when it is
     * removed after flying off, boss is already null, so the stage's goal item (animation column
     * chosen by stage) appears at the drop marker.
     */
    private void updateDefeated() {
        Sprite2[] sprites;
        for (int k = (sprites = level.layers[1]).length - 1; k >= 0; k--) {
            if (sprites[k].type != 18) {
                updateFalling(sprites[k]);
                if (isOffscreen(sprites[k])) {
                    level.removeSprite(1, k);
                }
            } else if (updateBoss(sprites[k])) {
                if (boss == null) {
                    Sprite2 drop;
                    (drop = templates[46].copy()).setPos(bossDrop.fx, bossDrop.fy);
                    drop.setAnim(0, stage);
                    drop.data[0] = 6;
                    level.addSprite(drop.layer, drop);
                }
                level.removeSprite(1, k);
            }
        }
    }

    /**
     * 101 is a plain fall with no sideways motion; 102 keeps the knock-out velocity and adds
     * gravity.
     */
    private static void updateFalling(Sprite2 sprite) {
        switch (sprite.data[sprite.data[2]]) {
            case 101:
                sprite.vy += 128;
                sprite.vx = 0;
                sprite.step();
                return;
            case 102:
                sprite.applyPhysics();
                sprite.vy += 128;
                sprite.step();
                break;
            default:
                break;
        }
    }

    private void updatePlayer() {
        player.visible = true;
        // data[4] counts invulnerability frames up to 40; below 40 the player is hidden on odd
        // counts, so it flickers, and hurtPlayer ignores hits.
        if (player.data[4] < 40) {
            player.data[4]++;
            if (player.data[4] % 2 == 1) {
                player.visible = false;
            }
        }
        if (inputEnabled) {
            handleInput();
        }
        // Mode 32 is set by the previous frame's type 31 obstacle. On even frames while running,
        // the player gets a one-pixel downward moveSprite test from one pixel lower, and the
        // offset and velocities are then restored. Move 1024 gives a slow 128 forward speed.
        if (hasMode(32)) {
            if (isState(2) && GameUtil.frameCount % 2 == 0) {
                player.move(0, 64);
                int savedVx = player.vx;
                int savedVy = player.vy;
                player.vx = 0;
                player.vy = 64;
                level.moveSprite(player, -1, false);
                player.move(0, -64);
                player.vx = savedVx;
                player.vy = savedVy;
            }
            if (hasMove(1024)) {
                player.vx = 128;
            }
        } else {
            // Move 512 enables gravity, and move 1024 forward running at 192, but only in normal
            // play so the player stands still during dialogue.
            if (hasMove(512)) {
                player.vy += 128;
            }
            if (hasMove(1024)) {
                if (state == 0) {
                    player.vx = player.facing == 0 ? 192 : -192;
                } else {
                    player.vx = 0;
                }
            }
        }
        // The feet position before this frame's move is kept for the stomp test, so a fast fall
        // cannot pass through an enemy's top between two frames.
        player.ints[4] = player.y + player.hitbox.y(0) + player.hitbox.height(0);
        int push;
        // The player cannot be pushed behind the view's left edge except in the two respawn states
        // (mask 12582912), which place the player there on purpose.
        if (!isState(12582912) && (push = clampToViewLeft(player)) != 0) {
            player.vx = push;
        }
        contactFlags = level.moveSprite(player, -1, false);
        if (act == 4) {
            // In act 4, crossing the three-quarter line while the boss is idle stops the player
            // and starts the boss intro dialogue.
            if (boss != null && state == 0 && player.x >= (level.levelWidth >> 1) + (level.levelWidth >> 2) && boss.data[2] == 3) {
                if (hasMode(1)) {
                    setPlayerState(256);
                } else {
                    setPlayerState(1);
                }
                state = 1;
                hudState = 2;
                startDialog();
            }
            // In the arena the player is turned back when blocked while walking into the nearer
            // wall, and pushed one pixel at a time out of any tile overlap toward the arena
            // centre.
            if (player.x >= level.levelWidth >> 1) {
                boolean leftQuarter = player.x < (level.levelWidth >> 1) + (level.levelWidth >> 2);
                if ((contactFlags & 0xc) != 0 && (leftQuarter && player.facing == 2 || !leftQuarter && player.facing == 0)) {
                    player.turn(Sprite.TRANS_MIRROR);
                }
                int nudge = leftQuarter ? 64 : -64;
                while (level.hitsTiles(player, 0, 1, true)) {
                    player.move(nudge, 0);
                }
            }
        }
        // The state machine runs after the move so it sees the new contact flags; contacts and
        // hazards are then checked against the final position.
        updatePlayerState();
        checkEnemyContacts();
        checkHazards();
        // Falling below the view kills the player with the high death hop (mode 16), or in the
        // held-item variant, which calls the item back.
        if (!isState(1048576) && clampToBottom()) {
            if (heldItem == null) {
                addMode(16);
                setPlayerState(1048576);
            } else {
                setPlayerState(2097152);
                heldItem.data[0] = 4;
            }
        }
        // Standing, running, hurt or dying (states 1, 2, 65536 and 1048576) ends the combo and
        // records it if it beat the best.
        if (isState(1114115)) {
            if (combo > 1) {
                if (combo > maxCombo) {
                    maxCombo = combo;
                }
                lastCombo = combo;
            }
            combo = 0;
        }
    }

    /**
     * Every branch tests the same action key. Which move it starts depends on the mode and
     * allowed-move bits left by setPlayerState, so only the first matching branch acts each frame.
     */
    private void handleInput() {
        // Without mode 1 the player is on the ground: start running, slide into an enemy in range
        // (ability 1), or jump. Releasing the key early clears move 2, which shortens the jump.
        if (!hasMode(1)) {
            if (hasMove(256)) {
                if (MainCanvas.isKeyPressed(262176)) {
                    if (player.x < level.levelWidth >> 1) {
                        Sound.play(0);
                    }
                    setPlayerState(2);
                    return;
                }
            } else if (hasMove(16) && hasAbility(1)) {
                if (MainCanvas.isKeyPressed(262176) && (act != 4 || !hasMode(8))) {
                    setPlayerState(8192);
                    return;
                }
            } else if (hasMove(1)) {
                if (MainCanvas.isKeyActive(262176)) {
                    setPlayerState(4);
                }
                if (MainCanvas.isKeyReleased(262176)) {
                    clearMoves(2);
                    return;
                }
            }
        } else if (hasMove(2)) {
            if (MainCanvas.isKeyReleased(262176)) {
                clearMoves(2);
                return;
            }
        } else if (hasMove(8)) {
            if (MainCanvas.isKeyReleased(262176)) {
                clearMoves(8);
                stopSound();
                return;
            }
        } else if (hasMove(32) && hasAbility(2)) {
            if (MainCanvas.isKeyPressed(262176)) {
                player.data[1] = 0;
                addMode(6);
                clearMoves(32);
                player.setAnim(10, 0);
                return;
            }
        } else if (hasMove(64)) {
            if (MainCanvas.isKeyPressed(262176) && act != 4) {
                setPlayerState(32768);
                return;
            }
        } else if (hasMove(128) && hasAbility(8)) {
            if (MainCanvas.isKeyHeld(262176)) {
                setPlayerState(16384);
            }
            if (MainCanvas.isKeyReleased(262176)) {
                clearMoves(128);
                player.vy = 0;
                setPlayerState(256);
                return;
            }
        } else if (hasMove(2048) && heldItem != null) {
            if (MainCanvas.isKeyPressed(262176)) {
                setPlayerState(131072);
                return;
            }
        } else {
            // Leaving a lift or respawning: collision is enabled only for the test. The player
            // exits on the key only when clear of tiles and obstacles and fully on screen, with 20
            // frames of flicker and dropping any held item.
            if (hasMove(4096)) {
                player.tileCollisionY = true;
                player.tileCollisionX = true;
                if (MainCanvas.isKeyActive(262176) && !level.hitsTiles(player, 0, 1, true) && !level.hitsSprites(player, 0, level.layers[0], 0, true) && isOnScreen(player)) {
                    player.data[4] = 20;
                    setPlayerState(256);
                    dropHeldItem();
                    return;
                }
                player.tileCollisionY = false;
                player.tileCollisionX = false;
                return;
            }
            // Move 4 is the jump off a ride.
            if (hasMove(4) && MainCanvas.isKeyPressed(262176)) {
                setPlayerState(2048);
            }
        }
    }

    // Player states are single bits stored in ints[0]; ints[1] holds allowed moves, ints[2] mode flags.
    private void setPlayerState(int newState) {
        // The new state replaces the old one before the switch, so nested calls (as in state 2)
        // can overwrite it; previous is kept for state 256's animation choice.
        int previous = player.ints[0];
        player.ints[0] = newState;
        switch (newState) {
            case 1:
                // The first time the player stands after init (HUD hidden, not in dialogue) the
                // HUD starts sliding in.
                if (state != 1 && hudState == 3) {
                    hudState = 1;
                }
                hudOffset = -hudFrame.height(0);
                setMoves(768);
                setMode(0);
                player.vx = 0;
                player.setAnim(0, 0);
                return;
            case 2:
                // During dialogue, a request to run becomes standing.
                if (state == 1) {
                    setPlayerState(1);
                    return;
                }
                // ints[0] is already 2 here, but a spin hit inside checkEnemyContacts switches to
                // state 32768; returning keeps that state instead of restarting the run.
                if (hasMode(2) && checkEnemyContacts() == 3) {
                    return;
                }
                cameraFollow = true;
                spawnEffect(player.x + player.hitbox.x(0), player.y + player.hitbox.y(0) + player.hitbox.height(0), 19);
                // Running allows jump (1), gravity (512) and forward motion (1024); the slide (16)
                // is added only while an enemy is in reach of box 3.
                setMoves(1537);
                setMode(0);
                if (enemyInAttackRange()) {
                    addMoves(16);
                }
                player.changeAnim(1);
                return;
            case 4:
                // Jumping allows early release (2), the spin (32) and forward motion (1024), and
                // sets mode 1 while airborne.
                setMoves(1058);
                setMode(1);
                player.data[0] = 0;
                player.vy = -512;
                player.setAnim(2, 0);
                return;
            case 8:
                return;
            case 16:
                // Start of the fall after a jump; the jump animation is kept while spinning.
                player.vy = -256;
                if (!hasMode(2)) {
                    player.setAnim(3, 0);
                    return;
                }
                break;
            case 32:
                // Move 8 lets releasing the key end the hover early.
                addMoves(8);
                player.vy = -256;
                player.setAnim(4, 0);
                return;
            case 64:
                stopSound();
                Sound.play(4);
                player.data[3] = 0;
                player.setAnim(5, 0);
                return;
            case 128:
                player.setAnim(6, 0);
                return;
            case 256:
                // Every fall records the height it started from as the respawn height. Landing
                // goes back to running through state 2.
                player.ints[5] = player.y;
                if (hasMode(4)) {
                    setMoves(1536);
                } else {
                    setMoves(1568);
                }
                addMode(1);
                if (!hasMode(2)) {
                    // Coming from the hover states (32, 64, 128) or from the re-entry state, the
                    // fall animation starts at frame 0; otherwise it starts at frame 2.
                    if ((previous & 0x8000e0) != 0) {
                        player.setAnim(9, 0);
                        return;
                    }
                    player.setAnim(9, 2);
                    return;
                }
                break;
            case 512:
                {
                    player.vx = 0;
                    // Snaps the player's feet onto the stomped enemy's hitbox top, then bounces
                    // higher (-1152) if the key is held, otherwise -896.
                    player.vy = stompTarget.y + stompTarget.hitbox.y(0) - player.hitbox.y(0) - player.hitbox.height(0) - player.y << 6;
                    level.moveSprite(player, -1, false);
                    setMoves(1568);
                    setMode(1);
                    if (MainCanvas.isKeyHeld(262176)) {
                        player.vy = -1152;
                        player.setAnim(8, 0);
                        return;
                    }
                    player.vy = -896;
                    player.setAnim(7, 0);
                    return;
                }
            case 1024:
                {
                    player.ints[5] = player.y;
                    player.vx = 0;
                    // Snaps the feet onto the ride's top; only the jump off (move 4) is allowed
                    // while riding.
                    player.vy = ride.y + ride.hitbox.y(0) - player.hitbox.y(0) - player.hitbox.height(0) - player.y << 6;
                    level.moveSprite(player, -1, false);
                    setMoves(4);
                    setMode(1);
                    player.vy = 0;
                    player.setAnim(1, 0);
                    return;
                }
            case 2048:
                setMoves(1568);
                setMode(1);
                player.vy = -1152;
                player.setAnim(8, 0);
                releaseRide();
                return;
            case 4096:
                setMoves(4);
                setMode(1);
                player.vx = 0;
                player.vy = 0;
                player.setAnim(25, 0);
                return;
            case 8192:
                player.data[2] = 0;
                if (!hasMode(8)) {
                    player.setAnim(11, 0);
                }
                addMode(8);
                setMoves(512);
                player.vx = 0;
                return;
            case 16384:
                setMoves(128);
                return;
            case 32768:
                player.data[1] = 0;
                // clearMoves(-65) clears every bit except 64, so only the repeat-hit move can
                // survive the hit pause.
                clearMoves(-65);
                player.vx = 0;
                player.vy = 0;
                return;
            case 65536:
                // Knockback: 40 frames of flicker start at 0, the ride and homing target are
                // dropped, and the player hops up at -640. The use-item move (2048) stays
                // available.
                stopSound();
                Sound.play(5);
                player.ints[5] = player.y;
                releaseRide();
                homingTarget = null;
                player.data[4] = 0;
                setMoves(2560);
                setMode(1);
                player.vy = -640;
                player.setAnim(12, 0);
                return;
            case 131072:
                // Starts the held item's use animation and freezes the player with full
                // vulnerability, so the flicker stops.
                heldItem.data[0] = 3;
                heldItem.setAnim(1, 0);
                player.data[4] = 40;
                setMoves(0);
                setMode(1);
                player.vx = 0;
                player.vy = 0;
                player.setAnim(13, 0);
                return;
            case 262144:
                player.data[6] = 0;
                // The pull counter data[6] starts at 0; updateEnemy's behaviour 103 reads it to
                // time the pull.
                pullEnemies();
                player.vx = 0;
                player.vy = 0;
                player.setAnim(14, 0);
                return;
            case 524288:
                Sound.play(8);
                // Every enemy on screen is knocked out at once, and view effect 2 plays.
                blastEnemies();
                player.vx = 0;
                player.vy = 0;
                player.setAnim(15, 0);
                viewport.effect = 2;
                return;
            case 1048576:
                // Dying: the player faces right, loses the ride, the homing target and all health,
                // and tile collision is turned off so the death hop can fall through the floor.
                stopSound();
                Sound.play(2);
                if (player.facing == 2) {
                    player.turn(Sprite.TRANS_MIRROR);
                }
                releaseRide();
                homingTarget = null;
                player.data[4] = 40;
                health = 0;
                setMoves(0);
                addMode(1);
                player.data[6] = 0;
                player.vx = 0;
                player.vy = 0;
                player.tileCollisionY = false;
                player.tileCollisionX = false;
                player.setAnim(16, 0);
                return;
            case 2097152:
                setMoves(0);
                addMode(1);
                player.vx = 0;
                player.vy = 0;
                return;
            case 4194304:
                // The held item has come back; the player floats up to the saved respawn height
                // with collision off and will walk back in.
                snapRespawnY();
                setMoves(0);
                addMode(1);
                player.tileCollisionY = false;
                player.tileCollisionX = false;
                player.setAnim(26, 0);
                return;
            case 8388608:
                // Respawn: full health, the player is placed just left of the view at the respawn
                // height and walks right. Move 4096 lets the key drop the player into play once
                // clear.
                health = 6;
                setMoves(4096);
                setMode(1);
                snapRespawnY();
                player.setPos(viewport.left - player.offsetX - player.width() << 6, player.ints[5] << 6);
                player.vx = 512;
                player.vy = 0;
                player.setAnim(17, 0);
                return;
            case 16777216:
                // Level end: a held item also refills health before it is dropped, the camera
                // stops following and the HUD slides out; nextAct runs once the animation and all
                // effects and items are gone.
                Sound.play(1);
                player.vx = 0;
                player.vy = 0;
                player.data[4] = 40;
                if (heldItem != null) {
                    health = 6;
                }
                dropHeldItem();
                cameraFollow = false;
                hudState = 2;
                setMoves(0);
                setMode(0);
                player.setAnim(18, 0);
                return;
            case 33554432:
                cameraFollow = false;
                setMoves(0);
                setMode(0);
                player.setAnim(19, 0);
                return;
            case 67108864:
                player.vx = 0;
                setMoves(512);
                addMode(1);
                player.setAnim(9, 2);
                break;
            default:
                break;
        }
    }

    // Puts the respawn height (ints[5]) on top of the tile row below it.
    private void snapRespawnY() {
        int row;
        if ((row = player.ints[5] / level.tileHeight) < 0) {
            row = 0;
        } else if (row > level.rows - 2) {
            row = level.rows - 2;
        }
        player.ints[5] = (row + 1) * level.tileHeight - player.hitbox.y(0) - player.hitbox.height(0);
    }

    /**
     * A ridden type 8 switches to its wall-bouncing behaviour, and a lift is set loose with
     * direction 3 to fly off.
     */
    private void releaseRide() {
        if (ride != null) {
            switch (ride.type) {
                case 8:
                    ride.data[3] = 3;
                    break;
                case 35:
                    ride.dir = 3;
                    ride.changeAnim(0);
                    break;
                default:
                    break;
            }
            ride = null;
        }
    }

    /**
     * Per-state update, run after the move. Many states hand over to another through
     * setPlayerState and return at once so the old state's code does not run on.
     */
    private void updatePlayerState() {
        switch (player.ints[0]) {
            case 1:
                player.applyPhysics();
                return;
            case 2:
                player.applyPhysics();
                clearMoves(16);
                if (enemyInAttackRange()) {
                    addMoves(16);
                }
                if (player.vy > 0) {
                    setPlayerState(256);
                    return;
                }
                break;
            case 4:
                // The first three frames of a jump always happen. After that, a key still held
                // (move 2) extends the jump to eight frames, with gentle gravity of 17 per frame.
                animateAttack(2);
                player.vy += 17;
                player.data[0]++;
                if (player.data[0] >= 3) {
                    if (hasMove(2)) {
                        setPlayerState(8);
                        return;
                    }
                    setPlayerState(16);
                    return;
                }
                break;
            case 8:
                animateAttack(2);
                player.vy += 17;
                player.data[0]++;
                if (!hasMove(2)) {
                    setPlayerState(16);
                    return;
                }
                if (player.data[0] >= 8) {
                    clearMoves(2);
                    // At the end of a full-length jump ability 4 gives a hover, otherwise the
                    // normal fall.
                    if (hasAbility(4)) {
                        setPlayerState(32);
                        return;
                    }
                    setPlayerState(16);
                    return;
                }
                break;
            case 16:
                animateAttack(3);
                player.vy += 64;
                if (player.vy >= 0) {
                    setPlayerState(256);
                    return;
                }
                break;
            case 32:
                // The hover rise slows by 32 per frame and never turns into a fall; when its
                // animation ends it becomes the 20-frame hover (64), and then the slow fall (128).
                player.vy += 32;
                if (player.vy > 0) {
                    player.vy = 0;
                }
                if (player.advanceAnim()) {
                    setPlayerState(64);
                }
                if (!hasMove(8)) {
                    setPlayerState(256);
                    return;
                }
                break;
            case 64:
                player.applyPhysics();
                if (player.vy < 0) {
                    player.vy += 32;
                }
                if (player.vy > 0) {
                    player.vy = 0;
                }
                player.data[3]++;
                if (player.data[3] >= 20) {
                    setPlayerState(128);
                }
                if (!hasMove(8)) {
                    setPlayerState(256);
                    return;
                }
                break;
            case 128:
                player.applyPhysics();
                player.vy += 32;
                if (!hasMove(8)) {
                    setPlayerState(256);
                }
                // Landing, or touching a type 31, returns to running.
                if ((contactFlags & 2) == 0 && !hasMode(32)) {
                    break;
                }
                setPlayerState(2);
                stopSound();
                return;
            case 256:
                animateAttack(9);
                // animateAttack handles the spin timing while falling; landing or a type 31
                // contact returns to running.
                if ((contactFlags & 2) == 0 && !hasMode(32)) {
                    break;
                }
                setPlayerState(2);
                return;
            case 512:
                {
                    animateAttack(2);
                    player.advanceAnim();
                    if (player.vy >= 0) {
                        setPlayerState(256);
                        return;
                    }
                    break;
                }
            case 1024:
                {
                    player.restartAnim();
                    // Follows the ride horizontally and keeps the feet on its top. Being blocked
                    // sideways or losing the ride offscreen drops the player, keeping the respawn
                    // height from before the ride.
                    player.vx = ride.fx - player.fx;
                    player.vy = ride.y + ride.hitbox.y(0) - player.hitbox.y(0) - player.hitbox.height(0) - player.y << 6;
                    if ((level.moveSprite(player, -1, false) & 0xc) == 0 && !isOffscreen(ride)) {
                        break;
                    }
                    ride = null;
                    int savedY = player.ints[5];
                    setPlayerState(256);
                    player.ints[5] = savedY;
                    return;
                }
            case 2048:
                {
                    animateAttack(2);
                    player.advanceAnim();
                    if (player.vy >= 0) {
                        setPlayerState(256);
                        return;
                    }
                    break;
                }
            case 4096:
                {
                    // Hidden inside the lift, the player is moved to 512 fixed units above the
                    // lift's position each frame, and the lift is updated from here instead of
                    // from updateProps.
                    player.visible = false;
                    updateLift(ride);
                    player.applyPhysics();
                    player.vx = ride.fx - player.fx;
                    player.vy = ride.fy - player.fy - 512;
                    level.moveSprite(player, -1, false);
                    return;
                }
            case 8192:
                // The slide lasts nine frames unless checkEnemyContacts ends it earlier.
                clearMoves(16);
                player.applyPhysics();
                player.data[2]++;
                if (player.data[2] >= 9) {
                    setPlayerState(2);
                    stopSound();
                    return;
                }
                break;
            case 16384:
                if (homingTarget != null) {
                    int dx;
                    // Horizontal homing is capped at 640 to the right, but a target behind the
                    // player is approached at a quarter of the gap with no cap. Vertically the
                    // speed is a quarter of the gap, capped at 640 down and at -640 only when the
                    // gap is beyond -40960.
                    if ((dx = homingTarget.fx - player.fx) > 640) {
                        player.vx = 640;
                    } else {
                        player.vx = dx >> 2;
                    }
                    int dy;
                    if ((dy = homingTarget.fy + (homingTarget.hitbox.y(0) << 6) - player.fy) > 640) {
                        player.vy = 640;
                    } else if (dy < -40960) {
                        player.vy = -640;
                    } else {
                        player.vy = dy / 4;
                    }
                    if (Level.collides(player, 2, homingTarget, 0, false)) {
                        setPlayerState(32768);
                    }
                } else {
                    setPlayerState(256);
                }
                player.applyPhysics();
                return;
            case 32768:
                player.applyPhysics();
                player.data[1]++;
                // Nine frames of pause on a spin hit, then a bounce off the target.
                if (player.data[1] >= 9) {
                    setPlayerState(512);
                    stopSound();
                    return;
                }
                break;
            case 65536:
                // Knocked back against the facing at 384 until landing.
                player.vx = player.facing == 0 ? -384 : 384;
                if ((contactFlags & 2) != 0) {
                    setPlayerState(2);
                    return;
                }
                break;
            case 131072:
                player.vx = 0;
                player.vy = 0;
                return;
            case 262144:
                // The counter stops at 21; when the pull animation ends the blast follows, and
                // then a fall with 20 frames of flicker that keeps the respawn height.
                if (player.data[6] <= 20) {
                    player.data[6]++;
                }
                if (player.advanceAnim()) {
                    setPlayerState(524288);
                    return;
                }
                break;
            case 524288:
                if (player.advanceAnim()) {
                    player.data[4] = 20;
                    int savedY = player.ints[5];
                    setPlayerState(256);
                    player.ints[5] = savedY;
                    return;
                }
                break;
            case 1048576:
                player.vx = 0;
                // Eight frames of pause, then one death hop (-1280 after falling off the bottom,
                // -640 otherwise) with gravity switched on. Dropping below the view then costs a
                // life.
                if (player.data[6] < 8) {
                    player.data[6]++;
                } else if (player.data[6] == 8) {
                    player.data[6]++;
                    if (hasMode(16)) {
                        player.vy = -1280;
                        clearMode(16);
                    } else {
                        player.vy = -640;
                    }
                    addMoves(512);
                }
                if (clampToBottom()) {
                    loseLife();
                    return;
                }
                break;
            case 2097152:
                player.vx = 0;
                player.vy = 0;
                // Waits for the returning held item to reach the player.
                if (Level.collides(player, 0, heldItem, 0, false)) {
                    heldItem.data[0] = 5;
                    setPlayerState(4194304);
                    return;
                }
                break;
            case 4194304:
                // Rises at 512 until back at the respawn height, then walks right carrying the
                // item. If the item is beyond the view's right edge, the player is moved back to
                // just left of the view.
                if (player.y > player.ints[5]) {
                    player.vx = 0;
                    player.vy = -512;
                } else {
                    setMoves(4096);
                    player.vx = 512;
                    player.vy = 0;
                    if (heldItem.x + heldItem.offsetX >= viewport.left + viewport.width) {
                        player.setPos(viewport.left - player.offsetX - player.width() << 6, player.fy);
                    }
                }
                heldItem.setPos(player.fx + (player.hitbox.x(0) << 6), player.fy);
                return;
            case 8388608:
                // A flicker effect is dropped every frame, and the walk-in restarts from the left
                // if the player crosses the view's right edge.
                spawnEffect(player.x, player.y, 27);
                if (player.x + player.offsetX >= viewport.left + viewport.width) {
                    player.setPos(viewport.left - player.offsetX - player.width() << 6, player.fy);
                    return;
                }
                break;
            case 16777216:
                // The act ends only once the finish animation is over and no effects or items
                // remain.
                if (player.advanceAnim() && level.layers[7].length == 0 && level.layers[3].length == 0) {
                    nextAct();
                    return;
                }
                break;
            case 33554432:
                // Entry sequence: animation 19 then 20, falling at 256 until four tiles above the
                // level bottom. The player then moves right and bounces. Each landing raises
                // data[7], and after the third landing animation 24 leads to standing.
                switch (player.anim) {
                    case 19:
                        if (player.advanceAnim()) {
                            player.changeAnim(20);
                            player.vy = 256;
                        }
                        break;
                    case 20:
                        player.applyPhysics();
                        player.vy = 256;
                        if (player.y > level.levelHeight - level.tileHeight * 4) {
                            player.changeAnim(21);
                            player.vx = 320;
                        }
                        break;
                    case 21:
                        {
                            player.advanceAnim();
                            player.vy += 128;
                            player.vx = 192;
                            if ((contactFlags & 2) != 0) {
                                player.data[7]++;
                                player.changeAnim(22);
                                player.vx = 0;
                                player.vy = 0;
                                spawnEffect(player.x + player.hitbox.x(2) + player.hitbox.width(2), player.y + player.hitbox.y(0) + player.hitbox.height(0), 23);
                                Sound.play(7);
                            }
                            break;
                        }
                    case 22:
                        if (player.advanceAnim()) {
                            if (player.data[7] < 3) {
                                player.vy = -512;
                                player.vx = 320;
                                player.changeAnim(23);
                                break;
                            }
                            player.changeAnim(24);
                        }
                        break;
                    case 23:
                        player.vy += 256;
                        player.vx = 320;
                        if ((contactFlags & 2) != 0) {
                            player.data[7]++;
                            player.changeAnim(22);
                            player.vx = 0;
                            player.vy = 0;
                            spawnEffect(player.x + player.hitbox.x(2) + player.hitbox.width(2), player.y + player.hitbox.y(0) + player.hitbox.height(0), 23);
                            Sound.play(7);
                        }
                        break;
                    case 24:
                        if (player.advanceAnim()) {
                            setPlayerState(1);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 67108864:
                // After the goal item the player finishes the act as soon as it lands.
                if ((contactFlags & 2) != 0) {
                    setPlayerState(16777216);
                }
                break;
            default:
                break;
        }
    }

    /**
     * While spinning, data[1] counts frames. Frames 6 and 7 open the homing window (move 128), and
     * at 8 the spin ends on the last frame of the given animation. Without a spin the animation
     * just advances.
     */
    private void animateAttack(int anim) {
        if (hasMode(2)) {
            player.data[1]++;
            if (player.data[1] >= 8) {
                clearMode(2);
                clearMoves(128);
                player.setAnim(anim, player.frames[anim].length - 1);
                return;
            }
            if (player.data[1] >= 6) {
                addMoves(128);
                player.applyPhysics();
                return;
            }
            player.applyPhysics();
            return;
        }
        player.advanceAnim();
    }

    /**
     * Spends a life and respawns if any are left. Otherwise state 3 waits for the prompt key, and
     * act 4 also plays dialogue 17 and uses state 4.
     */
    private void loseLife() {
        dropHeldItem();
        if (lives > 0) {
            lives--;
            setPlayerState(8388608);
            return;
        }
        state = 3;
        if (act == 4) {
            loadDialog(17);
            startDialog();
            state = 4;
        }
    }

    /**
     * The held item flies off like a normal pickup and is culled once offscreen.
     */
    private void dropHeldItem() {
        if (heldItem != null) {
            heldItem.data[0] = 1;
            heldItem.vx = 0;
            heldItem.vy = -640;
            heldItem = null;
        }
    }

    // Returns 1 for a stomp, 2 for a slide hit and 3 for a spin hit.
    private byte checkEnemyContacts() {
        // Tests the player against every enemy. In the dying and item states it only ends stuns. A
        // spin (mode 2) uses box 2 on spin-flagged enemies, a slide (mode 8) uses box 3 on
        // slide-flagged ones, and otherwise body contact stomps or hurts.
        int result = 0;
        stompTarget = null;
        homingTarget = null;
        Sprite2[] sprites = level.layers[2];
        if (isState(14614528)) {
            for (int k = sprites.length - 1; k >= 0; k--) {
                if (sprites[k].data[2] == 4) {
                    recoverEnemy(sprites[k]);
                }
            }
            return 0;
        }
        // Move 64 is cleared first and re-added only if a spun enemy survives, so the repeat hit
        // is offered only while there is something left to hit.
        if (hasMode(2)) {
            clearMoves(64);
            for (int k = sprites.length - 1; k >= 0; k--) {
                // Each frame of spin contact removes one hit point and scores one, which is why
                // spins build combos fast.
                if (hasFlag(sprites[k], (byte) 4) && Level.collides(player, 2, sprites[k], 0, false)) {
                    stompTarget = sprites[k];
                    emitDust(stompTarget);
                    stompTarget.data[0]--;
                    score++;
                    addCombo();
                    result = 3;
                    if (!isState(32768)) {
                        setPlayerState(32768);
                    }
                    if (sprites[k].type != 18) {
                        if (!damageEnemy(k)) {
                            addMoves(64);
                            Sound.play(6);
                        } else {
                            stopSound();
                            Sound.play(8);
                        }
                    } else {
                        // A surviving boss can be hit again only if it is still the tracked boss,
                        // which matters after a split.
                        if (!damageBoss(k) && sprites[k] == boss) {
                            addMoves(64);
                            Sound.play(6);
                        } else {
                            stopSound();
                            Sound.play(8);
                        }
                        // At stage 4 a spin hit sends every decoy away, and a boss still in its
                        // pattern moves to its wind-up with a new set of orbitals.
                        if (stage == 4) {
                            knockOutDecoys();
                        }
                    }
                } else if (!hasFlag(sprites[k], (byte) 4) && hasFlag(sprites[k], (byte) 1) && Level.collides(player, 0, sprites[k], 0, false)
                        && player.ints[4] <= sprites[k].y + sprites[k].hitbox.y(0)) {
                    // A stomp during a spin takes 8 hit points, like a normal stomp.
                    stompTarget = sprites[k];
                    setPlayerState(512);
                    spawnEffect(player.x, stompTarget.y + stompTarget.hitbox.y(0), 23);
                    sprites[k].data[0] -= 8;
                    score += 8;
                    addCombo();
                    result = 1;
                    stopSound();
                    Sound.play(7);
                    if (sprites[k].type != 18) {
                        stompEnemy(k);
                    } else {
                        stompBoss(k);
                    }
                } else if (sprites[k].data[2] == 4) {
                    recoverEnemy(sprites[k]);
                }
            }
            // The hit pause ends at once when no spun enemy survived this frame.
            if (isState(32768) && !hasMove(64)) {
                setPlayerState(512);
            }
            if (hasMove(128)) {
                if (act < 4) {
                    // Homing targets: in acts 0 to 3, the nearest spin-flagged enemy ahead and
                    // within the visible width; in act 4, the nearest on either side. With no
                    // candidate the homing move is withdrawn.
                    int nearest = visibleWidth;
                    int found = -1;
                    for (int k = sprites.length - 1; k >= 0; k--) {
                        int dx = sprites[k].x - player.x;
                        if (hasFlag(sprites[k], (byte) 4) && dx > 0 && nearest > dx) {
                            nearest = dx;
                            found = k;
                        }
                    }
                    if (found == -1) {
                        clearMoves(128);
                        return (byte) result;
                    }
                    homingTarget = sprites[found];
                    return (byte) result;
                }
                int nearest = visibleWidth;
                int found = -1;
                for (int k = sprites.length - 1; k >= 0; k--) {
                    int distanceX = Math.abs(sprites[k].x - player.x);
                    if (hasFlag(sprites[k], (byte) 4) && nearest > distanceX) {
                        nearest = distanceX;
                        found = k;
                    }
                }
                if (found == -1) {
                    clearMoves(128);
                    return (byte) result;
                }
                homingTarget = sprites[found];
                return (byte) result;
            }
            return (byte) result;
        }
        if (hasMode(8)) {
            clearMoves(16);
            for (int k = sprites.length - 1; k >= 0; k--) {
                // Body contact while vulnerable hurts even during the slide, and any stunned enemy
                // involved recovers. Only a box-3 hit on a slide-flagged enemy does damage.
                if (player.data[4] == 40 && (Level.collides(player, 0, sprites[k], 0, false) || sprites[k].hitbox.count > 2 && Level.collides(player, 0, sprites[k], 2, false))) {
                    if (hurtPlayer() && sprites[k].data[2] == 4) {
                        recoverEnemy(sprites[k]);
                    }
                } else if (hasFlag(sprites[k], (byte) 2) && Level.collides(player, 3, sprites[k], 0, false)) {
                    stompTarget = sprites[k];
                    emitDust(stompTarget);
                    sprites[k].data[0]--;
                    score++;
                    addCombo();
                    result = 2;
                    if (sprites[k].type != 18) {
                        if (!damageEnemy(k)) {
                            addMoves(16);
                            Sound.play(6);
                        } else {
                            stopSound();
                            Sound.play(8);
                        }
                    } else if (!damageBoss(k)) {
                        addMoves(16);
                        Sound.play(6);
                    } else {
                        stopSound();
                        Sound.play(8);
                    }
                } else if (sprites[k].data[2] == 4) {
                    recoverEnemy(sprites[k]);
                }
            }
            // The slide continues only while it damaged a surviving enemy this frame; otherwise
            // the player goes straight back to running.
            if (!hasMove(16)) {
                setPlayerState(2);
            }
            return (byte) result;
        }
        for (int k = sprites.length - 1; k >= 0; k--) {
            if (sprites[k].data[2] == 4) {
                recoverEnemy(sprites[k]);
            }
            if (Level.collides(player, 0, sprites[k], 0, false)) {
                // A stomp needs the stomp flag and the player's feet (before moving) at or above
                // the enemy's top as recorded before it moved this frame. Any other body contact
                // hurts.
                if (hasFlag(sprites[k], (byte) 1) && player.ints[4] <= sprites[k].ints[1] + sprites[k].hitbox.y(0)) {
                    releaseRide();
                    stopSound();
                    // Stomping a walking type 8 rides it instead of bouncing: it switches to
                    // behaviour 2, snaps under the player and the player enters state 1024.
                    if (sprites[k].type == 8 && sprites[k].data[3] == 1) {
                        ride = sprites[k];
                        ride.data[3] = 2;
                        ride.setAnim(1, 0);
                        ride.vx = player.fx - ride.fx;
                        ride.vy = 0;
                        level.moveSprite(ride, -1, false);
                        setPlayerState(1024);
                    } else {
                        stompTarget = sprites[k];
                        if (!isState(14614528)) {
                            setPlayerState(512);
                        }
                        Sound.play(7);
                        spawnEffect(player.x, stompTarget.y + stompTarget.hitbox.y(0), 23);
                        sprites[k].data[0] -= 8;
                        score += 8;
                        addCombo();
                        result = 1;
                        if (sprites[k].type != 18) {
                            stompEnemy(k);
                        } else {
                            stompBoss(k);
                        }
                    }
                } else {
                    hurtPlayer();
                }
            } else if (sprites[k].hitbox.count > 2 && Level.collides(player, 0, sprites[k], 2, false)) {
                hurtPlayer();
            }
        }
        return (byte) result;
    }

    /**
     * Used at stage 4 after a spin hit on any split copy: the tracked boss, if still in its
     * pattern, starts its wind-up with orbitals, and every other sprite in the enemy layer is sent
     * to layer 1 to vanish.
     */
    private void knockOutDecoys() {
        Sprite2[] sprites;
        for (int k = (sprites = level.layers[2]).length - 1; k >= 0; k--) {
            if (sprites[k] == boss) {
                if (sprites[k].data[2] == 8) {
                    sprites[k].data[9] = 4;
                    sprites[k].setAnim(7, 0);
                    spawnOrbitals();
                }
            } else {
                sprites[k].data[2] = 6;
                sprites[k].data[6] = 6;
                sprites[k].setAnim(13, 0);
                level.addSprite(1, sprites[k]);
                level.removeSprite(2, k);
            }
        }
    }

    /**
     * While spinning, the corners of box 2 break tile 6 into a debris prop. Touching a tile with
     * the value-16 flag then hurts, using box 2 while spinning.
     */
    private void checkHazards() {
        int box = 0;
        if (hasMode(2)) {
            int[][] corners = {{left(player, 2), top(player, 2)}, {left(player, 2), bottom(player, 2)}, {right(player, 2), top(player, 2)}, {right(player, 2), bottom(player, 2)}};
            for (int k = 0; k < corners.length; k++) {
                int col = corners[k][0] / level.tileWidth;
                int row = corners[k][1] / level.tileHeight;
                if (tileAt(col, row) == 6) {
                    level.setTile(-1, col, row, false, false);
                    Sprite2 debris;
                    (debris = templates[33].copy()).setPos(col * level.tileWidth + (level.tileWidth >> 1) << 6, row * level.tileHeight + (level.tileHeight >> 1) << 6);
                    level.addSprite(debris.layer, debris);
                }
            }
            box = 2;
        }
        if (level.hitsTiles(player, box, 16, false)) {
            hurtPlayer();
        }
    }

    /**
     * Returns true only when a hit landed: the player must be fully vulnerable and not in the
     * dying or item states. The last point of health starts the death with the current height as
     * respawn height.
     */
    private boolean hurtPlayer() {
        if (player.data[4] == 40 && !isState(14614528)) {
            health--;
            if (health > 0) {
                setPlayerState(65536);
            } else {
                player.ints[5] = player.y;
                setPlayerState(1048576);
            }
            return true;
        }
        return false;
    }

    /**
     * The same test the slide uses, so move 16 is offered exactly when a slide would connect.
     */
    private boolean enemyInAttackRange() {
        Sprite2[] sprites;
        for (int k = (sprites = level.layers[2]).length - 1; k >= 0; k--) {
            if (hasFlag(sprites[k], (byte) 2) && Level.collides(player, 3, sprites[k], 0, false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends every enemy toward a point in front of the player's box 3 at one twelfth of the
     * distance per frame. Types 13 and 14 change animation, and a type 14 also leaves a type 16
     * bonus in the obstacle layer.
     */
    private void pullEnemies() {
        int targetX = player.x + player.hitbox.x(3) + player.hitbox.width(3) << 6;
        int targetY = player.y - (player.hitbox.height(0) >> 2) << 6;
        Sprite2[] sprites;
        for (int k = (sprites = level.layers[2]).length - 1; k >= 0; k--) {
            if (sprites[k].type == 13) {
                sprites[k].changeAnim(3);
            } else if (sprites[k].type == 14) {
                sprites[k].changeAnim(3);
                Sprite2 bonus;
                (bonus = templates[16].copy()).setPos(sprites[k].fx, sprites[k].fy);
                level.addSprite(0, bonus);
            }
            sprites[k].data[2] = 7;
            sprites[k].vx = (targetX - sprites[k].fx) / 12;
            sprites[k].vy = (targetY - sprites[k].fy) / 12;
            sprites[k].suspended = true;
        }
    }

    /**
     * Knocks every enemy out for 8 points and a combo step each, flinging them right and up at
     * random speeds into the defeated layer.
     */
    private void blastEnemies() {
        Sprite2[] sprites;
        for (int k = (sprites = level.layers[2]).length - 1; k >= 0; k--) {
            score += 8;
            addCombo();
            sprites[k].suspended = false;
            sprites[k].data[0] = 0;
            sprites[k].data[2] = 6;
            sprites[k].vx = GameUtil.randomInt(640, 1280);
            sprites[k].vy = GameUtil.randomInt(-1280, 0);
            sprites[k].setAnim(2, 0);
            sprites[k].priority = 13;
            level.addSprite(1, sprites[k]);
            level.removeSprite(2, k);
        }
    }

    /**
     * Returns true if the enemy ran out of hit points and was knocked into layer 1 (a type 14
     * leaves a bonus prop); otherwise it is stunned with behaviour slot 4.
     */
    private boolean damageEnemy(int index) {
        Sprite2[] sprites;
        if ((sprites = level.layers[2])[index].data[0] <= 0) {
            spawnEffect(sprites[index].x, sprites[index].y, 24);
            if (sprites[index].type == 14) {
                Sprite2 bonus;
                (bonus = templates[16].copy()).setPos(sprites[index].fx, sprites[index].fy);
                level.addSprite(6, bonus);
            }
            sprites[index].data[2] = 6;
            sprites[index].vx = 512;
            sprites[index].vy = -1024;
            sprites[index].setAnim(2, 0);
            sprites[index].priority = 13;
            level.addSprite(1, sprites[index]);
            level.removeSprite(2, index);
            return true;
        }
        sprites[index].data[2] = 4;
        sprites[index].changeAnim(1);
        return false;
    }

    /**
     * A stomped enemy with no hit points left hops up and falls straight down in layer 1
     * (behaviour 101); a survivor is left as it is.
     */
    private boolean stompEnemy(int index) {
        Sprite2[] sprites;
        if ((sprites = level.layers[2])[index].data[0] <= 0) {
            sprites[index].data[2] = 5;
            sprites[index].vx = 0;
            sprites[index].vy = -640;
            sprites[index].setAnim(1, 0);
            sprites[index].priority = 13;
            level.addSprite(1, sprites[index]);
            level.removeSprite(2, index);
            return true;
        }
        return false;
    }

    /**
     * Any hit cancels a strike charge by zeroing the countdown, so the pattern leaves its charge
     * step on the next frame.
     */
    private boolean damageBoss(int index) {
        boss.data[11] = 0;
        Sprite2[] sprites = level.layers[2];
        // knockOutDecoys, earlier in the same pass over layer 2, can remove sprites, so the index may
        // now be past the end. That case counts as finished.
        if (index > sprites.length - 1) {
            return true;
        }
        // The tracked boss dies at zero hit points: stages 0 to 3 turn to face the player and
        // hover with dialogue 15, while stage 4 flies off with dialogue 16. A decoy is simply
        // knocked out.
        if (sprites[index] == boss) {
            if (sprites[index].data[0] <= 0) {
                spawnEffect(sprites[index].x, sprites[index].y, 24);
                sprites[index].data[2] = 6;
                if (stage < 4) {
                    loadDialog(15);
                    setDefeatPose(sprites[index]);
                } else {
                    sprites[index].data[6] = 102;
                    sprites[index].setAnim(12, 0);
                    loadDialog(16);
                }
                level.addSprite(1, sprites[index]);
                level.removeSprite(2, index);
                startDialog();
                state = 1;
                hudState = 2;
                return true;
            }
            sprites[index].data[2] = 4;
            sprites[index].changeAnim(11);
            return false;
        }
        sprites[index].data[2] = 6;
        sprites[index].data[6] = 6;
        sprites[index].setAnim(13, 0);
        level.addSprite(1, sprites[index]);
        level.removeSprite(2, index);
        return true;
    }

    /**
     * A stomped boss with no hit points left hovers in layer 1 during dialogue 15; a survivor
     * plays its recovery animation at step 3.
     */
    private void stompBoss(int index) {
        Sprite2[] sprites;
        if ((sprites = level.layers[2])[index].data[0] <= 0) {
            spawnEffect(sprites[index].x, sprites[index].y, 24);
            sprites[index].data[2] = 5;
            setDefeatPose(sprites[index]);
            level.addSprite(1, sprites[index]);
            level.removeSprite(2, index);
            loadDialog(15);
            startDialog();
            state = 1;
            hudState = 2;
            return;
        }
        sprites[index].data[9] = 3;
        sprites[index].setAnim(10, 0);
    }

    // Boss and player turn to face each other after the boss is beaten.
    private void setDefeatPose(Sprite2 enemy) {
        switch (stage) {
            case 0:
                enemy.setAnim(0, 0);
                break;
            case 1:
                enemy.setAnim(3, 0);
                break;
            default:
                enemy.setAnim(6, 0);
                break;
        }
        if (enemy.x > player.x) {
            if (enemy.facing == 2) {
                enemy.turn(Sprite.TRANS_MIRROR);
            }
            if (player.facing == 2) {
                player.turn(Sprite.TRANS_MIRROR);
                return;
            }
        } else {
            if (enemy.facing == 0) {
                enemy.turn(Sprite.TRANS_MIRROR);
            }
            if (player.facing == 0) {
                player.turn(Sprite.TRANS_MIRROR);
            }
        }
    }

    /**
     * Halves the gap each frame with a minimum step of one pixel. From 60 down to a target of 30
     * the bar reads 45, 38, 34, 32, 31, 30.
     */
    private void updateHealthBar() {
        int target = hudFrame.width(1) * health / 6;
        if (healthBar > target) {
            healthBar -= Math.max(healthBar - target >> 1, 1);
            return;
        }
        if (healthBar < target) {
            healthBar += Math.max(target - healthBar >> 1, 1);
        }
    }

    /**
     * Returns the velocity that would put the hitbox's left edge exactly on the view's left edge,
     * or 0 when the planned move stays inside.
     */
    private int clampToViewLeft(Sprite2 sprite) {
        if (sprite.fx + sprite.vx + (sprite.hitbox.x(0) << 6) < viewport.left << 6) {
            return (viewport.left - sprite.hitbox.x(0) << 6) - sprite.fx;
        }
        return 0;
    }

    /**
     * Puts the player's top edge on the view bottom when it has dropped fully below it; the true
     * result means it fell out.
     */
    private boolean clampToBottom() {
        if (player.y + player.offsetY > viewport.top + viewport.height) {
            player.setPos(player.fx, viewport.top + viewport.height - player.offsetY << 6);
            return true;
        }
        return false;
    }

    /**
     * Only the left, top and bottom count, so sprites waiting beyond the right edge after spawning
     * are kept.
     */
    private boolean isOffscreen(Sprite2 sprite) {
        if (sprite.x + sprite.offsetX + sprite.width() >= viewport.left && sprite.y + sprite.offsetY + sprite.height() >= 0 && sprite.y + sprite.offsetY <= level.levelHeight) {
            return false;
        }
        return true;
    }

    /**
     * Uses the visible width, which can differ from the viewport width, to decide whether an enemy
     * may start attacking.
     */
    private boolean isInRange(Sprite2 sprite) {
        if (sprite.x + sprite.hitbox.x(0) + sprite.hitbox.width(0) <= viewport.left + visibleWidth && sprite.x + sprite.hitbox.x(0) >= viewport.left) {
            return true;
        }
        return false;
    }

    private boolean isOnScreen(Sprite2 sprite) {
        if (sprite.x + sprite.hitbox.x(0) + sprite.hitbox.width(0) <= viewport.left + viewport.width && sprite.x + sprite.hitbox.x(0) >= viewport.left) {
            return true;
        }
        return false;
    }

    /**
     * Tests the enemy hit flags in data[1]: 1 stomp, 2 slide, 4 spin.
     */
    private static boolean hasFlag(Sprite2 sprite, byte flag) {
        if ((sprite.data[1] & flag) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Player state, allowed moves, modes and abilities are bit sets in ints[0] to ints[3]; these
     * helpers test, set, add and clear them.
     */
    private boolean isState(int mask) {
        if ((player.ints[0] & mask) != 0) {
            return true;
        }
        return false;
    }

    private void setMoves(int mask) {
        player.ints[1] = mask;
    }

    private void addMoves(int mask) {
        player.ints[1] |= mask;
    }

    private void clearMoves(int mask) {
        player.ints[1] &= ~mask;
    }

    private boolean hasMove(int mask) {
        if ((player.ints[1] & mask) != 0) {
            return true;
        }
        return false;
    }

    private void setMode(int mask) {
        player.ints[2] = mask;
    }

    private void addMode(int mask) {
        player.ints[2] |= mask;
    }

    private void clearMode(int mask) {
        player.ints[2] &= ~mask;
    }

    private boolean hasMode(int mask) {
        if ((player.ints[2] & mask) != 0) {
            return true;
        }
        return false;
    }

    private boolean hasAbility(int mask) {
        if ((player.ints[3] & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Every other frame, a type 22 effect at a random point inside the sprite's box 0.
     */
    private void emitDust(Sprite2 sprite) {
        if (GameUtil.frameCount % 2 == 0) {
            spawnEffect(sprite.x + sprite.hitbox.x(0) + GameUtil.randomInt(0, sprite.hitbox.width(0)), sprite.y + sprite.hitbox.y(0) + GameUtil.randomInt(0, sprite.hitbox.height(0)), 22);
        }
    }

    /**
     * Takes pixel coordinates and always uses layer 7, whatever the template says.
     */
    private void spawnEffect(int x, int y, int type) {
        Sprite2 effect;
        (effect = templates[type].copy()).setPos(x << 6, y << 6);
        level.addSprite(7, effect);
    }

    private void updateEffects() {
        Sprite2[] sprites;
        for (int k = (sprites = level.layers[7]).length - 1; k >= 0; k--) {
            if (updateEffect(sprites[k])) {
                level.removeSprite(7, k);
            }
        }
    }

    /**
     * Per-effect update; returns true when the effect should be removed.
     */
    private boolean updateEffect(Sprite2 effect) {
        boolean remove = false;
        switch (effect.type) {
            // While running, the type 19 trail follows the player's back foot on the facing side.
            // It swaps to the type 20 trail plus a type 21 splash on mode 32, and 20 swaps back
            // when mode 32 ends. Once running stops, both just finish their animation.
            case 19:
                if (isState(2)) {
                    effect.applyPhysics();
                    if (player.facing == 0) {
                        effect.setPos(player.x + player.hitbox.x(0) << 6, player.y + player.hitbox.y(0) + player.hitbox.height(0) << 6);
                    } else {
                        effect.setPos(player.x + player.hitbox.x(0) + player.hitbox.width(0) << 6, player.y + player.hitbox.y(0) + player.hitbox.height(0) << 6);
                    }
                    if (player.facing != effect.facing) {
                        effect.turn(Sprite.TRANS_MIRROR);
                    }
                    if (hasMode(32)) {
                        remove = true;
                        spawnEffect(player.x + player.hitbox.x(0), player.y + player.hitbox.y(0) + player.hitbox.height(0), 20);
                        spawnEffect(player.x + player.hitbox.x(0) + player.hitbox.width(0) + 12, level.levelHeight - level.tileHeight, 21);
                    }
                    break;
                }
                if (effect.advanceAnim()) {
                    remove = true;
                }
                break;
            case 20:
                if (isState(2)) {
                    effect.applyPhysics();
                    if (player.facing == 0) {
                        effect.setPos(player.x + player.hitbox.x(0) << 6, player.y + player.hitbox.y(0) + player.hitbox.height(0) << 6);
                    } else {
                        effect.setPos(player.x + player.hitbox.x(0) + player.hitbox.width(0) << 6, player.y + player.hitbox.y(0) + player.hitbox.height(0) << 6);
                    }
                    if (player.facing != effect.facing) {
                        effect.turn(Sprite.TRANS_MIRROR);
                    }
                    if (!hasMode(32)) {
                        remove = true;
                        spawnEffect(player.x + player.hitbox.x(0), player.y + player.hitbox.y(0) + player.hitbox.height(0), 19);
                    }
                    break;
                }
                if (effect.advanceAnim()) {
                    remove = true;
                }
                break;
            case 21:
                // The splash shows only while the player is near the floor row, and it is
                // re-placed ahead of the player each time its animation wraps to frame 0.
                if (player.y + player.hitbox.y(2) + 4 >= level.levelHeight - level.tileHeight) {
                    effect.visible = true;
                } else {
                    effect.visible = false;
                }
                if (isState(2)) {
                    if (effect.visible) {
                        if (effect.frameIndex == 0) {
                            effect.setPos(player.x + player.hitbox.x(0) + player.hitbox.width(0) + 12 << 6, level.levelHeight - level.tileHeight << 6);
                        }
                        effect.applyPhysics();
                    }
                    break;
                }
                if (effect.advanceAnim()) {
                    remove = true;
                }
                break;
            case 22:
            case 23:
            case 24:
                if (effect.advanceAnim()) {
                    remove = true;
                }
                break;
            case 25:
                if (effect.advanceAnim()) {
                    remove = true;
                }
                break;
            case 26:
                effect.move(0, -192);
                if (effect.advanceAnim()) {
                    remove = true;
                }
                break;
            case 27:
                // Flickers between two frames by frame parity and lasts four ticks; the respawn
                // walk drops a new one every frame.
                effect.setAnim(0, GameUtil.frameCount % 2);
                effect.timer++;
                if (effect.timer >= 4) {
                    remove = true;
                }
                break;
            case 47:
                // The spark wobbles sideways by the sine difference of its own tick count while
                // falling.
                effect.vx = (FixedMath.sin(1280 * effect.timer) - FixedMath.sin(1280 * (effect.timer - 1))) * 4;
                effect.step();
                effect.timer++;
                if (effect.advanceAnim()) {
                    remove = true;
                }
                break;
            case 49:
                switch (effect.anim) {
                    case 0:
                        if (effect.advanceAnim()) {
                            // An ambient effect repeats while the level is still running and its
                            // home cell has not scrolled off the left. Animations 1 and 2 jump to
                            // a new random spot within three columns, and for animation 2 within
                            // four rows, each time.
                            if (!isState(16777216) && effect.ints[0] + effect.hitbox.x(0) + effect.hitbox.width(0) >= viewport.left) {
                                effect.setAnim(effect.anim, 0);
                            } else {
                                remove = true;
                            }
                        }
                        return remove;
                    case 1:
                        if (effect.advanceAnim()) {
                            if (!isState(16777216) && effect.ints[0] + effect.hitbox.x(0) + effect.hitbox.width(0) >= viewport.left) {
                                effect.setPos(GameUtil.randomInt(-3, 3) * level.tileWidth + effect.ints[0] << 6, effect.fy);
                                effect.setAnim(effect.anim, 0);
                            } else {
                                remove = true;
                            }
                        }
                        return remove;
                    case 2:
                        if (effect.advanceAnim()) {
                            if (!isState(16777216) && effect.ints[0] + effect.hitbox.x(0) + effect.hitbox.width(0) >= viewport.left) {
                                effect.setPos(GameUtil.randomInt(-3, 3) * level.tileWidth + effect.ints[0] << 6, GameUtil.randomInt(-4, 4) * level.tileHeight + effect.ints[1] << 6);
                                effect.setAnim(effect.anim, 0);
                            } else {
                                remove = true;
                            }
                        }
                        return remove;
                    default:
                        return remove;
                }
            default:
                break;
        }
        return remove;
    }

    /**
     * Eases the view toward its target by half the gap per frame. Then it shakes the view if
     * needed and slides the view's vertical screen offset toward the dialogue position in states 1
     * and 4, and toward the normal one otherwise.
     */
    private void updateCamera() {
        if (cameraFollow) {
            if (act < 4) {
                int target;
                int centerX;
                // In acts 0 to 3 the view only moves forward: the target keeps the player a
                // quarter of the visible width left of centre, and half the gap is covered each
                // frame. With the centre at 100 and the target at 140, the new centre is 120.
                if ((target = player.x + (viewport.width >> 1) - (visibleWidth >> 2)) >= viewport.centerX() && !isState(12582912)) {
                    centerX = viewport.centerX() + (target - viewport.centerX() >> 1);
                } else {
                    centerX = viewport.centerX();
                }
                int centerY = viewport.centerY() + (player.y - viewport.centerY() >> 1);
                viewport.centerOn(centerX, centerY);
            } else if (state == 0) {
                // In act 4, once the view has reached the arena and the player is near its left
                // side, the view locks with its left edge at the level's middle; elsewhere it
                // follows the player both ways.
                if (viewport.left >= level.levelWidth >> 1 && player.x - (viewport.width >> 1) < level.levelWidth >> 1) {
                    int centerX;
                    if (isState(12582912)) {
                        centerX = viewport.centerX();
                    } else {
                        centerX = level.levelWidth + viewport.width >> 1;
                    }
                    int centerY = viewport.centerY() + (player.y - viewport.centerY() >> 1);
                    viewport.centerOn(centerX, centerY);
                } else {
                    int centerX;
                    if (isState(12582912)) {
                        centerX = viewport.centerX();
                    } else {
                        centerX = viewport.centerX() + (player.x - viewport.centerX() >> 1);
                    }
                    int centerY = viewport.centerY() + (player.y - viewport.centerY() >> 1);
                    viewport.centerOn(centerX, centerY);
                }
            } else if (state == 1 && boss != null && boss.data[2] == 3) {
                // During the act 4 intro the view eases a quarter of the way toward the midpoint
                // between player and boss.
                int centerX = viewport.centerX() + ((player.x + boss.x >> 1) - viewport.centerX() >> 2);
                int centerY = viewport.centerY() + (player.y - viewport.centerY() >> 1);
                viewport.centerOn(centerX, centerY);
            }
        } else {
            // Before following starts, the view stays at its current x and is centred on the level
            // bottom.
            viewport.centerOn(viewport.centerX(), level.levelHeight);
        }
        if (shaking) {
            viewport.shake(0, -GameUtil.frameCount % 3 * 4);
        }
        if (state != 0 && state != 2) {
            int diff;
            if ((state == 1 || state == 4) && (diff = GameUtil.viewY - dialogHeight - viewport.posY + (level.tileHeight >> 1)) != 0) {
                int step;
                // The step is a quarter of the gap, or a half, or the whole gap, so the offset
                // always lands exactly on the target. For a gap of 10 the steps are 2, 2, 1, 1, 1,
                // 1, 1, 1; for a gap of 3 it is 1, 1, 1.
                if ((step = diff >> 2) == 0 && (step = diff >> 1) == 0) {
                    step = diff;
                }
                viewport.posY += step;
            }
        } else {
            int diff;
            if ((diff = GameUtil.viewY - viewport.posY) != 0) {
                int step;
                if ((step = diff >> 2) == 0 && (step = diff >> 1) == 0) {
                    step = diff;
                }
                viewport.posY += step;
                return;
            }
        }
    }

    /**
     * Every tenth hit in a combo adds four points per ten: the 10th adds 4, the 20th adds 8.
     */
    private void addCombo() {
        combo++;
        if (combo % 10 == 0) {
            score += combo / 10 * 4;
        }
    }

    /**
     * Outside the grid the result is -1, so corner tests beyond the map never match a breakable
     * tile.
     */
    private int tileAt(int col, int row) {
        if (col >= 0 && col < level.columns && row >= 0 && row < level.rows) {
            return level.getTile(col, row);
        }
        return -1;
    }

    private static int left(Sprite2 sprite, int box) {
        return sprite.x + sprite.hitbox.x(box);
    }

    /**
     * Right and bottom are the last pixel inside the box, hence the minus one.
     */
    private static int right(Sprite2 sprite, int box) {
        return sprite.x + sprite.hitbox.x(box) + sprite.hitbox.width(box) - 1;
    }

    private static int top(Sprite2 sprite, int box) {
        return sprite.y + sprite.hitbox.y(box);
    }

    private static int bottom(Sprite2 sprite, int box) {
        return sprite.y + sprite.hitbox.y(box) + sprite.hitbox.height(box) - 1;
    }

    /**
     * The inputs are pixel values shifted into the same 1/64 scale as positions, and drawLightning
     * shifts the result back to pixels.
     */
    private static int distance(int x1, int y1, int x2, int y2) {
        return FixedMath.sqrt(FixedMath.mulFixed(x1 - x2, x1 - x2) + FixedMath.mulFixed(y1 - y2, y1 - y2));
    }

    /**
     * Converts a world pixel position to a screen position using the viewport's scroll, origin and
     * margin.
     */
    private int toScreenX(int x) {
        return viewport.posX - viewport.left + viewport.marginX + x;
    }

    private int toScreenY(int y) {
        return viewport.posY - viewport.top + viewport.marginY + y;
    }

    /**
     * Six portraits, the arrow and the two frame pieces are loaded only if absent; releaseDialog
     * drops them after each dialogue.
     */
    private void loadDialogImages() {
        if (portraits == null) {
            portraits = new SpriteSet();
            for (int k = 0; k < 6; k++) {
                portraits.add(GameUtil.loadImage(23 + k));
            }
            dialogArrow = new SpriteSet();
            dialogArrow.add(GameUtil.loadImage(31));
            dialogFrame = new SpriteSet();
            for (int k = 0; k < 2; k++) {
                dialogFrame.add(GameUtil.loadImage(32 + k));
            }
            return;
        }
    }

    /**
     * Turns input off, resets the dialogue counters and builds a text box sized to fit inside the
     * dialogue frame, then shows the first spoken line. The caller must have called loadDialog and
     * loadDialogImages first.
     */
    private void startDialog() {
        inputEnabled = false;
        dialogLine = 0;
        speaker = 0;
        dialogTimer = 0;
        cutsceneSpawning = false;
        canAdvance = true;
        cutsceneTicks = 0;
        dialogBox = new TextFrame(1, screenWidth - (dialogFrame.width(0) << 1), dialogHeight - (2 + dialogFrame.width(1) << 1), -1, 0, 0, 2);
        GameUtil.setFontSize(Font.SIZE_SMALL);
        dialogBox.setText("\n\n\n\n\n");
        nextDialogLine();
    }

    /**
     * Dropping the images and lines frees them between dialogues; loadDialogImages reloads them on
     * next use.
     */
    private void releaseDialog() {
        portraits = null;
        dialogArrow = null;
        dialogFrame = null;
        dialogBox = null;
        dialogLines = null;
    }

    /**
     * An encoding failure leaves dialogLines as it was, so a previous record, or null, is used.
     */
    private void loadDialog(int index) {
        try {
            dialogLines = GameUtil.split(new String(GameUtil.loadBytes("/talk.pak", index), "UTF-8"), '`');
            return;
        } catch (UnsupportedEncodingException e) {
            return;
        }
    }

    /**
     * Returns null past the end, which nextDialogLine treats as the end of the dialogue.
     */
    private String getLine(int index) {
        if (index < dialogLines.length) {
            return dialogLines[index];
        }
        return null;
    }

    // Lines "0", "1", "2" and "5" pick the speaker; "8" starts the spawning cutscene.
    private boolean nextDialogLine() {
        // Marker lines are consumed in a loop until a spoken line or the end. A "5" marker sets
        // the speaker to 5, which draws no portrait and no arrow.
        String line;
        while (true) {
            line = getLine(dialogLine);
            dialogLine++;
            if (line == null) {
                return false;
            }
            if (line.equals("0")) {
                speaker = 0;
                continue;
            }
            if (line.equals("1")) {
                speaker = 1;
                continue;
            }
            if (line.equals("2")) {
                speaker = 2;
                continue;
            }
            if (!line.equals("5")) {
                break;
            }
            speaker = 5;
        }
        // The cutscene marker blanks the box and holds the dialogue until updateCutscene lets it
        // advance.
        if (line.equals("8")) {
            cutsceneSpawning = true;
            canAdvance = false;
            speaker = 8;
            dialogBox.setText("");
        } else {
            dialogBox.setText(line);
        }
        return true;
    }

    /**
     * At most seven uses are counted in the first store's byte slot 4. Choosing option 1 adds five
     * lives both in play and in the saved copy and shows page 6; any other choice shows page 7;
     * with seven uses gone only page 8 appears.
     */
    private void handlePromptChoice() {
        byte used;
        if ((used = MainCanvas.getByte(4)) < 7) {
            switch (GameUtil.choose(promptTexts[0], promptTexts[1])) {
                case 1:
                    MainCanvas.setByte(4, used + 1);
                    MainCanvas.saveValues(0);
                    lives += 5;
                    MainCanvas.setSecondByte(3, MainCanvas.getSecondByte(3) + 5);
                    MainCanvas.saveValues(1);
                    state = 6;
                    setPromptText(6);
                    break;
                default:
                    state = 7;
                    setPromptText(7);
                    break;
            }
        } else {
            state = 8;
            setPromptText(8);
        }
        GameUtil.paused = false;
    }

    /**
     * Switching to state 5 first makes paint draw only the prompt from this frame on.
     */
    private void showPrompt() {
        state = 5;
        loadPromptTexts();
        loadPromptImages();
        createPromptBox();
    }

    /**
     * Entries are addressed by position, so record 41 must hold at least 17 lines.
     */
    private void loadPromptTexts() {
        try {
            promptTexts = GameUtil.split(new String(GameUtil.loadBytes("/else.pak", 41), "UTF-8"), '\n');
            return;
        } catch (UnsupportedEncodingException e) {
            return;
        }
    }

    private void loadPromptImages() {
        if (promptFrame == null) {
            promptFrame = new SpriteSet();
            for (int k = 0; k < 2; k++) {
                promptFrame.add(GameUtil.loadImageFrom("/else.pak", 32 + k));
            }
            return;
        }
    }

    /**
     * The box fills the view less the frame width on each side and the footer bar.
     */
    private void createPromptBox() {
        GameUtil.setFontSize(Font.SIZE_LARGE);
        promptBox = new TextFrame(0, screenWidth - (promptFrame.width(0) << 1), GameUtil.viewHeight - (promptFrame.width(0) << 1) - GameUtil.footerHeight, -1, -16777216, 0, 2);
        setPromptText(5);
    }

    /**
     * Builds the prompt page from text pieces and numbers. Pages 6 and 7 show the uses so far, the
     * value uses * 5 + 3 and the current lives; after two uses those are 2 and 13.
     */
    private void setPromptText(int page) {
        switch (page) {
            case 5:
                promptBox.setText(new StringBuffer(String.valueOf(promptTexts[5])).append("\n").append(promptTexts[6]).toString());
                return;
            case 6:
                promptBox.setText(new StringBuffer(String.valueOf(promptTexts[7])).append("\n").append(promptTexts[9]).append(MainCanvas.getByte(4)).append(promptTexts[10])
                        .append(promptTexts[11]).append(MainCanvas.getByte(4) * 5 + 2 + 1).append(promptTexts[12]).append(promptTexts[13]).append(lives)
                        .append(promptTexts[14]).append("\n").append(promptTexts[15]).toString());
                return;
            case 7:
                promptBox.setText(new StringBuffer(String.valueOf(promptTexts[8])).append("\n").append(promptTexts[9]).append(MainCanvas.getByte(4)).append(promptTexts[10])
                        .append(promptTexts[11]).append(MainCanvas.getByte(4) * 5 + 2 + 1).append(promptTexts[12]).append(promptTexts[13]).append(lives)
                        .append(promptTexts[14]).append("\n").append(promptTexts[15]).toString());
                return;
            case 8:
                promptBox.setText(promptTexts[16]);
                break;
            default:
                break;
        }
    }

    /**
     * Frees the prompt resources so showPrompt reloads them next time.
     */
    private void releasePrompt() {
        promptFrame = null;
        promptBox = null;
        promptTexts = null;
    }

    /**
     * Clears the screen first. States 5 and up draw only the prompt. Otherwise the level is drawn
     * under the lightning, boss bar, HUD and combo, then the dialogue, game-over, pause and menu
     * layers in that order so later ones cover earlier ones.
     */
    public final void paint(Graphics graphics) {
        MainCanvas.fillScreen(graphics, -16777216);
        if (state >= 5) {
            paintPrompt(graphics);
            return;
        }
        level.paint(graphics);
        paintLightning(graphics);
        paintBossBar(graphics);
        paintHud(graphics);
        paintCombo(graphics);
        if (state == 1 || state == 4) {
            paintDialog(graphics);
        }
        if (state == 3 || state == 4) {
            overlays.draw(graphics, 4, screenX, screenY, screenWidth, screenHeight, orientation, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (GameUtil.paused) {
            overlays.draw(graphics, 0, screenX, screenY, screenWidth, screenHeight, orientation, Graphics.HCENTER | Graphics.VCENTER);
            overlays.draw(graphics, 1, screenX, screenY, screenWidth, screenHeight, orientation, Graphics.RIGHT | Graphics.BOTTOM);
        }
        if (MainCanvas.menuItems != null) {
            overlays.draw(graphics, 2, screenX, screenY, screenWidth, screenHeight, orientation, Graphics.LEFT | Graphics.BOTTOM);
            overlays.draw(graphics, 3, screenX, screenY, screenWidth, screenHeight, orientation, Graphics.RIGHT | Graphics.BOTTOM);
            MainCanvas.paintMenu(graphics);
        }
    }

    /**
     * Draws the frame pieces in the corners and along the edges with mirrored and rotated
     * transforms, the centred text box, a black footer bar and the footer labels for the current
     * page.
     */
    private void paintPrompt(Graphics graphics) {
        GameUtil.setFontSize(Font.SIZE_LARGE);
        int barHeight = GameUtil.footerHeight;
        promptFrame.draw(graphics, 1, GameUtil.viewX + promptFrame.width(0), GameUtil.viewY + 2, Sprite.TRANS_ROT270);
        promptFrame.draw(graphics, 1, GameUtil.viewX + promptFrame.width(0), GameUtil.viewY + GameUtil.viewHeight - promptFrame.width(1) - 2 - barHeight, Sprite.TRANS_ROT90);
        promptFrame.draw(graphics, 1, GameUtil.viewX + 2, GameUtil.viewY + promptFrame.height(0), Sprite.TRANS_MIRROR);
        promptFrame.draw(graphics, 1, GameUtil.viewX + GameUtil.viewWidth - promptFrame.width(1) - 2, GameUtil.viewY + promptFrame.height(0), Sprite.TRANS_NONE);
        promptFrame.draw(graphics, 0, GameUtil.viewX, GameUtil.viewY, Sprite.TRANS_MIRROR);
        promptFrame.draw(graphics, 0, GameUtil.viewX + GameUtil.viewWidth - promptFrame.width(0), GameUtil.viewY);
        promptFrame.draw(graphics, 0, GameUtil.viewX, GameUtil.viewY + GameUtil.viewHeight - promptFrame.height(0) - barHeight, Sprite.TRANS_ROT180);
        promptFrame.draw(graphics, 0, GameUtil.viewX + GameUtil.viewWidth - promptFrame.width(0), GameUtil.viewY + GameUtil.viewHeight - promptFrame.height(0) - barHeight, Sprite.TRANS_MIRROR_ROT180);
        // The box is centred in the screen area above the footer bar.
        promptBox.paint(graphics, GameUtil.viewX + (screenWidth - promptBox.width >> 1), GameUtil.viewY + (screenHeight - barHeight - promptBox.height >> 1));
        graphics.setColor(-16777216);
        graphics.fillRect(GameUtil.viewX, GameUtil.viewY + GameUtil.viewHeight - barHeight, GameUtil.viewWidth, barHeight);
        switch (state) {
            case 5:
            case 6:
            case 7:
                GameUtil.drawTextBox(graphics, promptTexts[2], -1, 0, GameUtil.viewX, GameUtil.viewY, GameUtil.viewWidth, GameUtil.viewHeight, 0, Graphics.LEFT | Graphics.BOTTOM);
                GameUtil.drawTextBox(graphics, promptTexts[3], -1, 0, GameUtil.viewX, GameUtil.viewY, GameUtil.viewWidth, GameUtil.viewHeight, 0, Graphics.RIGHT | Graphics.BOTTOM);
                return;
            case 8:
                GameUtil.drawTextBox(graphics, promptTexts[4], -1, 0, GameUtil.viewX, GameUtil.viewY, GameUtil.viewWidth, GameUtil.viewHeight, 0, Graphics.LEFT | Graphics.BOTTOM);
                break;
            default:
                break;
        }
    }

    // Bolts from the boss to its strike points while the charge counter (data[11]) runs.
    private void paintLightning(Graphics graphics) {
        // Draws only while a strike charge counts down. Stages 2 and 3 draw three bolts from the
        // boss's front, with a little random jitter, to the strike points. Stage 4 draws bolts
        // from every split copy to the orbit centre, and from the centre to the strike points.
        if (boss != null && boss.data[11] > 0) {
            if (stage == 2 || stage == 3) {
                for (int k = 0; k < 3; k++) {
                    int startX;
                    if (boss.facing == 0) {
                        startX = boss.x - 26 + GameUtil.randomInt(0, 16);
                    } else {
                        startX = boss.x + 26 - GameUtil.randomInt(0, 16);
                    }
                    int startY = boss.y + 6 + GameUtil.randomInt(0, 5);
                    int endX = boss.ints[k * 2 + 2];
                    int endY = boss.ints[k * 2 + 1 + 2];
                    // The bolts grow over the first frames of the charge: at a countdown of 16
                    // they have no length, at 15 they reach halfway, and from 14 down they are
                    // full.
                    if (16 - boss.data[11] < 2) {
                        endX = startX + (endX - startX) * (16 - boss.data[11]) / 2;
                        endY = startY + (endY - startY) * (16 - boss.data[11]) / 2;
                    }
                    drawLightning(graphics, startX, startY, endX, endY, 15, 25, 8, -491272);
                }
                return;
            }
            if (stage == 4) {
                Sprite2[] sprites = level.layers[2];
                for (int k = 0; k < sprites.length; k++) {
                    short startX = sprites[k].x;
                    short startY = sprites[k].y;
                    int endX = sprites[k].ints[8] >> 6;
                    int endY = sprites[k].ints[9] >> 6;
                    if (16 - boss.data[11] < 2) {
                        endX = startX + (endX - startX) * (16 - boss.data[11]) / 2;
                        endY = startY + (endY - startY) * (16 - boss.data[11]) / 2;
                    }
                    drawLightning(graphics, startX, startY, endX, endY, 15, 25, 8, -491272);
                }
                for (int k = 0; k < 3; k++) {
                    int startX = boss.ints[8] >> 6;
                    int startY = boss.ints[9] >> 6;
                    int endX = boss.ints[k * 2 + 2];
                    int endY = boss.ints[k * 2 + 1 + 2];
                    if (16 - boss.data[11] < 2) {
                        endX = startX + (endX - startX) * (16 - boss.data[11]) / 2;
                        endY = startY + (endY - startY) * (16 - boss.data[11]) / 2;
                    }
                    drawLightning(graphics, startX, startY, endX, endY, 15, 25, 8, -491272);
                }
                return;
            }
        }
    }

    /**
     * Shown only once the fight has started (behaviour slot not 3) and while the boss has hit
     * points. The fill is the share of 48 + 16 * stage; at stage 2, 60 of 80 fills three quarters.
     */
    private void paintBossBar(Graphics graphics) {
        if (boss != null && boss.data[2] != 3 && boss.data[0] > 0) {
            int barX = screenX + (screenWidth - bossBarWidth >> 1);
            int barY = screenY + screenHeight - bossBarFrame.height(0);
            GameUtil.fillRect(graphics, barX, barY + 6, Math.max(0, bossBarWidth * boss.data[0] / (48 + stage * 16)), 5, -65536);
            GameUtil.drawRect(graphics, barX - 1, barY + 6 - 1, bossBarWidth + 2, 7, 1, -2506741);
            GameUtil.drawRect(graphics, barX - 2, barY + 6 - 2, bossBarWidth + 4, 9, 1, -14143416);
            bossBarFrame.draw(graphics, 0, GameUtil.viewX, barY, GameUtil.viewWidth, bossBarFrame.height(0), Sprite.TRANS_NONE, Graphics.LEFT | Graphics.VCENTER);
            bossBarFrame.draw(graphics, 0, GameUtil.viewX, barY, GameUtil.viewWidth, bossBarFrame.height(0), Sprite.TRANS_MIRROR, Graphics.RIGHT | Graphics.VCENTER);
        }
    }

    /**
     * Draws nothing until the view has finished sliding into the dialogue position.
     */
    private void paintDialog(Graphics graphics) {
        if (GameUtil.viewY - dialogHeight - viewport.posY + (level.tileHeight >> 1) != 0) {
            return;
        }
        switch (speaker) {
            case 0:
                portraits.draw(graphics, 0, screenX + 24, screenY + screenHeight - dialogHeight + 2 - portraits.height(0));
                break;
            case 1:
                portraits.draw(graphics, 2, screenX + screenWidth - 25 - portraits.width(2), screenY + screenHeight - dialogHeight + 2 - portraits.height(2));
                break;
            case 2:
                portraits.draw(graphics, 4, screenX + screenWidth - 22 - portraits.width(4), screenY + screenHeight - dialogHeight + 2 - portraits.height(4));
                break;
            default:
                break;
        }
        // The second portrait image is drawn on two of every four frames, for 30 frames after each
        // advance key, and not while paused.
        if (!GameUtil.paused && dialogTimer < 30 && GameUtil.frameCount % 4 > 1) {
            switch (speaker) {
                case 0:
                    portraits.draw(graphics, 1, screenX + 24 + 2, screenY + screenHeight - dialogHeight + 2 - portraits.height(0) + 18);
                    break;
                case 1:
                    portraits.draw(graphics, 3, screenX + screenWidth - 25 - portraits.width(2) + 18, screenY + screenHeight - dialogHeight + 2 - portraits.height(2) + 21);
                    break;
                case 2:
                    portraits.draw(graphics, 5, screenX + screenWidth - 22 - portraits.width(4) + 3, screenY + screenHeight - dialogHeight + 2 - portraits.height(4) + 26);
                    break;
                default:
                    break;
            }
        }
        // Fills the inside of the frame black before the text and frame pieces are drawn over it.
        GameUtil.fillRect(graphics, screenX + dialogFrame.width(1) + 2, screenY + screenHeight - dialogHeight + dialogFrame.width(1) + 2, screenWidth - (dialogFrame.width(1) + 2 << 1),
                dialogHeight - (dialogFrame.width(1) + 2 << 1), -16777216);
        dialogBox.paint(graphics, screenX + dialogFrame.width(0), screenY + screenHeight - (dialogHeight + dialogBox.height >> 1));
        dialogFrame.draw(graphics, 1, screenX + dialogFrame.width(0), screenY + screenHeight - dialogHeight + 2, Sprite.TRANS_ROT270);
        dialogFrame.draw(graphics, 1, screenX + dialogFrame.width(0), screenY + screenHeight - dialogFrame.width(1) - 2, Sprite.TRANS_ROT90);
        dialogFrame.draw(graphics, 1, screenX + 2, screenY + screenHeight - dialogHeight + dialogFrame.height(0), Sprite.TRANS_MIRROR);
        dialogFrame.draw(graphics, 1, screenX + screenWidth - dialogFrame.width(1) - 2, screenY + screenHeight - dialogHeight + dialogFrame.height(0), Sprite.TRANS_NONE);
        dialogFrame.draw(graphics, 0, screenX, screenY + screenHeight - dialogHeight, Sprite.TRANS_MIRROR);
        dialogFrame.draw(graphics, 0, screenX + screenWidth - dialogFrame.width(0), screenY + screenHeight - dialogHeight);
        dialogFrame.draw(graphics, 0, screenX, screenY + screenHeight - dialogFrame.height(0), Sprite.TRANS_ROT180);
        dialogFrame.draw(graphics, 0, screenX + screenWidth - dialogFrame.width(0), screenY + screenHeight - dialogFrame.height(0), Sprite.TRANS_MIRROR_ROT180);
        // The arrow is mirrored for speaker 0 and drawn as it is for speakers 1 and 2; other
        // speaker values get none.
        if (speaker == 0) {
            dialogArrow.draw(graphics, 0, screenX + (screenWidth - dialogArrow.width(0) >> 1), screenY + screenHeight - dialogHeight + 2 + dialogFrame.height(1) - dialogArrow.height(0), Sprite.TRANS_MIRROR);
            return;
        }
        if (speaker < 3) {
            dialogArrow.draw(graphics, 0, screenX + (screenWidth - dialogArrow.width(0) >> 1), screenY + screenHeight - dialogHeight + 2 + dialogFrame.height(1) - dialogArrow.height(0), Sprite.TRANS_NONE);
        }
    }

    // Draws a jagged bolt from (x2, y2) to (x1, y1) in world coordinates.
    private void drawLightning(Graphics graphics, int x1, int y1, int x2, int y2, int minStep, int maxStep, int jitter, int color) {
        // Breaks the line into segments of random length between minStep and maxStep. Interior
        // points are jittered by up to jitter pixels, and both ends are kept exact.
        short length = (short) (distance(x1 << 6, y1 << 6, x2 << 6, y2 << 6) >> 6);
        graphics.setColor(color);
        int travelled = 0;
        int[] breaks = new int[1];
        short count = 0;
        short pointIndex = 2;
        // Each random step adds a break point until the distance passes the length, and the length
        // itself is stored last. With a length of 50 and steps of 20, the breaks are 20, 40 and
        // 50.
        while (travelled < length) {
            if ((travelled += GameUtil.randomInt(minStep, maxStep)) > length) {
                breaks[count] = length;
                break;
            }
            breaks[count] = travelled;
            breaks = GameUtil.growArray(breaks, ++count, 1);
        }
        // One point per break plus the start point, so the last break's slot holds the exact end
        // point and only the breaks before it are jittered.
        int[] points = new int[breaks.length * 2 + 2];
        int remaining = breaks.length;
        points[0] = x2;
        points[1] = y2;
        short breakIndex = 0;
        while (remaining > 1) {
            short yIndex = (short) (pointIndex + 1);
            int offsetX = (x1 - x2) * breaks[breakIndex] / length;
            int offsetY = (y1 - y2) * breaks[breakIndex] / length;
            points[pointIndex] = x2 + offsetX + GameUtil.randomInt(-jitter, jitter);
            points[yIndex] = y2 + offsetY + GameUtil.randomInt(-jitter, jitter);
            remaining--;
            breakIndex++;
            pointIndex = (short) (yIndex + 1);
        }
        points[points.length - 2] = x1;
        points[points.length - 1] = y1;
        short point = 0;
        for (int k = 0; k < (points.length >> 1) - 1; k++) {
            int ax = toScreenX(points[point]);
            int ay = toScreenY(points[point + 1]);
            int bx = toScreenX(points[point + 2]);
            int by = toScreenY(points[point + 3]);
            // Each segment is drawn white, with two coloured lines offset by one pixel diagonally
            // from its start, giving the bolt a coloured edge.
            graphics.setColor(-1);
            graphics.drawLine(ax, ay, bx, by);
            graphics.setColor(color);
            graphics.drawLine(ax + 1, ay + 1, bx, by);
            graphics.drawLine(ax - 1, ay - 1, bx, by);
            point += 2;
        }
    }

    // hudState: 0 shown, 1 sliding in, 2 sliding out, 3 hidden.
    private void paintHud(Graphics graphics) {
        // The slide is stepped here in paint, 4 pixels per frame, so the HUD moves only as often
        // as the screen is redrawn.
        switch (hudState) {
            case 0:
                hudOffset = 3 + hudDigits.height(0) + 2;
                break;
            case 1:
                hudOffset += 4;
                if (hudOffset >= 3 + hudDigits.height(0) + 2) {
                    hudState = 0;
                    hudOffset = 3 + hudDigits.height(0) + 2;
                }
                break;
            case 2:
                hudOffset -= 4;
                if (hudOffset <= -hudFrame.height(0)) {
                    hudState = 3;
                    hudOffset = -hudFrame.height(0);
                }
                break;
            case 3:
                return;
            default:
                break;
        }
        int offset = hudOffset;
        switch (orientation) {
            case 0:
                {
                    int x = screenX + 4;
                    int y = screenY + offset;
                    hudFrame.draw(graphics, 0, x, y, orientation);
                    // The health fill is clipped to healthBar pixels from its left side and drawn
                    // inside the frame; the lives and coins are drawn as two separate digits each.
                    GameUtil.drawRegion(graphics, hudFrame.images[1], 0, 0, healthBar, hudFrame.height(1), x + hudFrame.width(0) - hudFrame.width(1), y + 2);
                    GameUtil.drawNumber(graphics, hudDigits, '0', 0, String.valueOf(lives / 10), x + 29, y + 13, 10,
                            13, Graphics.HCENTER | Graphics.VCENTER);
                    GameUtil.drawNumber(graphics, hudDigits, '0', 0, String.valueOf(Math.max(lives % 10, 0)), x + 42,
                            y + 13, 10, 13, Graphics.HCENTER | Graphics.VCENTER);
                    GameUtil.drawNumber(graphics, hudDigits, '0', 0, String.valueOf(coins / 10), x + 81, y + 13, 10,
                            13, Graphics.HCENTER | Graphics.VCENTER);
                    GameUtil.drawNumber(graphics, hudDigits, '0', 0, String.valueOf(coins % 10), x + 94, y + 13, 10,
                            13, Graphics.HCENTER | Graphics.VCENTER);
                    GameUtil.drawNumber(graphics, hudDigits, '0', 1,
                            (stage + 1) + ":" + (act + 1), x,
                            y - hudDigits.height(0) - 2, hudFrame.height(0), hudDigits.height(0), Graphics.HCENTER | Graphics.VCENTER);
                    GameUtil.drawNumber(graphics, hudDigits, '0', 6, String.valueOf(score), x, y - hudDigits.height(0) - 2,
                            hudFrame.width(0) - 2, hudDigits.height(0), Graphics.RIGHT | Graphics.VCENTER);
                    return;
                }
            case 3:
                {
                    // The other orientations draw the same HUD from the opposite corner or side,
                    // with the same offsets mirrored and the transformed drawing calls.
                    int x = screenX + screenWidth - 4;
                    int y = screenY + screenHeight - offset;
                    hudFrame.draw(graphics, 0, x - hudFrame.width(0), y - hudFrame.height(0), orientation);
                    GameUtil.drawRegionTransformed(graphics, hudFrame.images[1], 0, 0, healthBar, hudFrame.height(1), x - hudFrame.width(0) + hudFrame.width(1) - healthBar, y - hudFrame.height(1) - 2, orientation);
                    GameUtil.drawNumberTransformed(graphics, hudDigits, '0', 0, String.valueOf(lives / 10), x - 29 - 10,
                            y - 13 - 13, 10, 13, Graphics.HCENTER | Graphics.VCENTER, orientation);
                    GameUtil.drawNumberTransformed(graphics, hudDigits, '0', 0, String.valueOf(Math.max(lives % 10, 0)),
                            x - 42 - 10, y - 13 - 13, 10, 13, Graphics.HCENTER | Graphics.VCENTER, orientation);
                    GameUtil.drawNumberTransformed(graphics, hudDigits, '0', 0, String.valueOf(coins / 10), x - 81 - 10,
                            y - 13 - 13, 10, 13, Graphics.HCENTER | Graphics.VCENTER, orientation);
                    GameUtil.drawNumberTransformed(graphics, hudDigits, '0', 0, String.valueOf(coins % 10), x - 94 - 10,
                            y - 13 - 13, 10, 13, Graphics.HCENTER | Graphics.VCENTER, orientation);
                    GameUtil.drawNumberTransformed(graphics, hudDigits, '0', 1,
                            (stage + 1) + ":" + (act + 1), x - hudFrame.height(0),
                            y + 2, hudFrame.height(0), hudDigits.height(0), Graphics.HCENTER | Graphics.VCENTER, orientation);
                    GameUtil.drawNumberTransformed(graphics, hudDigits, '0', 6, String.valueOf(score), x - hudFrame.width(0), y + 2,
                            hudFrame.width(0) - 2, hudDigits.height(0), Graphics.LEFT | Graphics.VCENTER, orientation);
                    return;
                }
            case 5:
                {
                    int x = screenX + screenWidth - offset;
                    int y = screenY + 4;
                    hudFrame.draw(graphics, 0, x - hudFrame.height(0), y, orientation);
                    GameUtil.drawRegionTransformed(graphics, hudFrame.images[1], 0, 0, healthBar, hudFrame.height(1), x - hudFrame.height(1) - 2, y + hudFrame.width(0) - hudFrame.width(1), orientation);
                    GameUtil.drawNumberTransformed(graphics, hudDigits, '0', 0, String.valueOf(lives / 10), x - 13 - 13, y + 29,
                            13, 10, Graphics.HCENTER | Graphics.VCENTER, orientation);
                    GameUtil.drawNumberTransformed(graphics, hudDigits, '0', 0, String.valueOf(Math.max(lives % 10, 0)),
                            x - 13 - 13, y + 42, 13, 10, Graphics.HCENTER | Graphics.VCENTER, orientation);
                    GameUtil.drawNumberTransformed(graphics, hudDigits, '0', 0, String.valueOf(coins / 10), x - 13 - 13, y + 81,
                            13, 10, Graphics.HCENTER | Graphics.VCENTER, orientation);
                    GameUtil.drawNumberTransformed(graphics, hudDigits, '0', 0, String.valueOf(coins % 10), x - 13 - 13, y + 94,
                            13, 10, Graphics.HCENTER | Graphics.VCENTER, orientation);
                    GameUtil.drawNumberTransformed(graphics, hudDigits, '0', 1,
                            (stage + 1) + ":" + (act + 1), x + 2, y,
                            hudDigits.height(0), hudFrame.height(0), Graphics.HCENTER | Graphics.VCENTER, orientation);
                    GameUtil.drawNumberTransformed(graphics, hudDigits, '0', 6, String.valueOf(score), x + 2, y, hudDigits.height(0),
                            hudFrame.width(0) - 2, Graphics.HCENTER | Graphics.BOTTOM, orientation);
                    break;
                }
            case 6:
                {
                    int x = screenX + offset;
                    int y = screenY + screenHeight - 4;
                    hudFrame.draw(graphics, 0, x, y - hudFrame.width(0), orientation);
                    GameUtil.drawRegionTransformed(graphics, hudFrame.images[1], 0, 0, healthBar, hudFrame.height(1), x + 2, y - hudFrame.width(0) + hudFrame.width(1) - healthBar, orientation);
                    GameUtil.drawNumberTransformed(graphics, hudDigits, '0', 0, String.valueOf(lives / 10), x + 13, y - 29 - 10,
                            13, 10, Graphics.HCENTER | Graphics.VCENTER, orientation);
                    GameUtil.drawNumberTransformed(graphics, hudDigits, '0', 0, String.valueOf(Math.max(lives % 10, 0)), x + 13,
                            y - 42 - 10, 13, 10, Graphics.HCENTER | Graphics.VCENTER, orientation);
                    GameUtil.drawNumberTransformed(graphics, hudDigits, '0', 0, String.valueOf(coins / 10), x + 13, y - 81 - 10,
                            13, 10, Graphics.HCENTER | Graphics.VCENTER, orientation);
                    GameUtil.drawNumberTransformed(graphics, hudDigits, '0', 0, String.valueOf(coins % 10), x + 13, y - 94 - 10,
                            13, 10, Graphics.HCENTER | Graphics.VCENTER, orientation);
                    GameUtil.drawNumberTransformed(graphics, hudDigits, '0', 1,
                            (stage + 1) + ":" + (act + 1),
                            x - hudDigits.height(0) - 2, y - hudFrame.height(0), hudDigits.height(0), hudFrame.height(0), Graphics.HCENTER | Graphics.VCENTER, orientation);
                    GameUtil.drawNumberTransformed(graphics, hudDigits, '0', 6, String.valueOf(score), x - hudDigits.height(0) - 2,
                            y - hudFrame.width(0) + 2, hudDigits.height(0), hudFrame.width(0) - 2, Graphics.HCENTER | Graphics.TOP, orientation);
                    return;
                }
            default:
                break;
        }
    }

    /**
     * While a combo of two or more runs, its count is shown fully. After it ends, the last value
     * slides off 2 pixels per frame until comboSlide reaches 32.
     */
    private void paintCombo(Graphics graphics) {
        if (combo > 1) {
            drawCombo(graphics, combo);
            comboSlide = 0;
            return;
        }
        if (comboSlide < 32) {
            drawCombo(graphics, lastCombo);
            comboSlide += 2;
        }
    }

    private void drawCombo(Graphics graphics, int value) {
        // Places the combo counter just below the fully shown HUD: 3 + digit height + 2 + frame
        // height + 3 pixels from the edge.
        int offset = 3 + hudDigits.height(0) + 2 + hudFrame.height(0) + 3;
        switch (orientation) {
            case 0:
                {
                    int x = screenX + 3 - comboSlide;
                    int y = screenY + offset;
                    GameUtil.drawNumberTransformed(graphics, comboDigits, '0', 1, value + ":", x, y, 32,
                            comboDigits.height(0), Graphics.HCENTER | Graphics.VCENTER, orientation);
                    return;
                }
            case 3:
                {
                    int x = screenX + screenWidth - 3 - 32 + comboSlide;
                    int y = screenY + screenHeight - offset - comboDigits.height(0);
                    GameUtil.drawNumberTransformed(graphics, comboDigits, '0', 1, value + ":", x, y, 32,
                            comboDigits.height(0), Graphics.HCENTER | Graphics.VCENTER, orientation);
                    return;
                }
            case 5:
                {
                    int x = screenX + screenWidth - offset - comboDigits.height(0);
                    int y = screenY + 3 - comboSlide;
                    GameUtil.drawNumberTransformed(graphics, comboDigits, '0', 1, value + ":", x, y,
                            comboDigits.height(0), 32, Graphics.HCENTER | Graphics.VCENTER, orientation);
                    break;
                }
            case 6:
                {
                    int x = screenX + offset;
                    int y = screenY + screenHeight - 3 - 32 + comboSlide;
                    GameUtil.drawNumberTransformed(graphics, comboDigits, '0', 1, value + ":", x, y,
                            comboDigits.height(0), 32, Graphics.HCENTER | Graphics.VCENTER, orientation);
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Bubble sort in place, comparing only the given column; equal keys are never swapped, so
     * spawn rows with the same x keep their file order.
     */
    private static short[][] sortBy(short[][] rows, int column) {
        for (int pass = 0; pass < rows.length - 1; pass++) {
            for (int k = 0; k < rows.length - pass - 1; k++) {
                if (rows[k][column] > rows[k + 1][column]) {
                    short[] swap = rows[k];
                    rows[k] = rows[k + 1];
                    rows[k + 1] = swap;
                }
            }
        }
        return rows;
    }

    /**
     * Stops sound only when Sound.current is non-zero.
     */
    private static void stopSound() {
        if (Sound.current != 0) {
            Sound.stop();
        }
    }

    /**
     * Hiding and showing the screen needs no extra handling here.
     */
    public final void hideNotify() {}

    public final void showNotify() {}
}

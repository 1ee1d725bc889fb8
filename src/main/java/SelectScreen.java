/*
 * Runs a carousel-style item picker. Sprites read from pak archives are placed on an ellipse
 * around a center point, and changing the selection rotates them in steps until the chosen item
 * reaches the front. reset reads the saved selection and unlocked count from MainCanvas flag
 * bytes, then loadResources builds every sprite and text image. update advances the slide, input
 * and animation each frame, and paint draws the background, the depth-sorted sprites and the HUD.
 * slideOffset ties these together: while it is nonzero, input and the HUD are suspended and
 * shiftSprites turns the ring by 4 angle units per update.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SelectScreen implements GameCallback {
    private Sprite[] sprites;
    private Sprite cursor;
    private int centerX;
    private int centerY;
    private Image bannerImage;
    private int swayY;
    private int bobY;
    /**
     * Angle units still to rotate. A positive value turns the ring by -4 per update and a negative
     * value by +4. A full item step is 72, so a slide lasts 18 updates.
     */
    private short slideOffset;
    private int frameCount;
    private int selectedIndex;
    private int itemCount;
    /**
     * Starting angle offset that puts the saved selection in place. It is set once in reset; later
     * slides change each sprite's own angle instead of this value.
     */
    private int scrollBase;
    private SpriteSet numberImages;
    private SpriteSet digitFont;
    private SpriteSet labelImages;
    /**
     * Shared across instances. While true, update skips input and, once the cursor animation ends
     * outside a transition, advances one item. layoutSprite also starts the cursor on animation 2
     * while it is set.
     */
    public static boolean confirming;
    private static final int originX = GameUtil.viewX;
    private static final int originY = GameUtil.viewY;
    private static final int width = GameUtil.viewWidth;
    private static final int height = GameUtil.viewHeight;

    public SelectScreen() {
        reset();
    }

    public final void reset() {
        slideOffset = 0;
        selectedIndex = MainCanvas.getFlagByte(0);
        itemCount = MainCanvas.getFlagByte(2);
        // Example: selectedIndex 2 gives -144, so title copy 2 gets angle -144 + 20 + 144 = 20,
        // the same angle copy 0 would get with selection 0.
        scrollBase = -selectedIndex * 72;
        loadResources();
        MainCanvas.menuDirty = false;
    }

    private final void loadResources() {
        GameUtil.openPak("/selectspr.pak");
        // All 24 sprite entries are read up front while selectspr.pak is open; each entry's index
        // later becomes that sprite's kind.
        byte[][] spriteData = new byte[24][];
        for (int i = 0; i < spriteData.length; i++) {
            spriteData[i] = GameUtil.readEntry(i);
        }
        GameUtil.closePak();
        GameUtil.openPak("/selectimg.pak");
        loadLabels();
        bannerImage = GameUtil.loadImage(9);
        centerX = width >> 1;
        // Shift binds looser than minus. For example, height 300 and a 120-pixel banner give 100 +
        // ((200 - 120) >> 1) + 31 = 171.
        centerY = (height / 3 + ((height * 2) / 3 - bannerImage.getHeight() >> 1)) + 31;
        sprites = new Sprite[0];
        for (byte kind = 0; kind < spriteData.length; kind++) {
            Sprite sprite = Sprite.fromBytes(spriteData[kind]);
            sprite.kind = kind;
            // Kinds 16 and 17 are templates that stay out of the list, because layoutSprite adds
            // one copy per unlocked item instead. Kinds without a layout case are added with
            // whatever position fromBytes gave them.
            if (sprite.kind != 16 && sprite.kind != 17) {
                addSprite(sprite);
            }
            layoutSprite(sprite);
        }
        // Entries 12 and 11 are read before selectimg.pak is closed, but their sprites are only
        // built after img.pak is opened.
        byte[] cursorData = GameUtil.readEntry(12);
        byte[] titleData = GameUtil.readEntry(11);
        GameUtil.closePak();
        GameUtil.openPak("/else.pak");
        digitFont = new SpriteSet();
        for (int i = 0; i <= 9; i++) {
            digitFont.add(GameUtil.loadImage(i));
        }
        GameUtil.closePak();
        GameUtil.openPak("/img.pak");
        cursor = Sprite.fromBytes(cursorData);
        Sprite titleSprite = Sprite.fromBytes(titleData);
        GameUtil.closePak();
        // Kinds 100 and 101 lie outside the loop's 0-23 range, so the layout, shift and update
        // switches can tell the cursor and the title copies apart.
        cursor.kind = 100;
        layoutSprite(cursor);
        titleSprite.kind = 101;
        layoutSprite(titleSprite);
    }

    private final void loadLabels() {
        String[] labels = GameUtil.splitLines(GameUtil.readEntry(10), '\n');
        labelImages = new SpriteSet();
        for (int i = 0; i < labels.length; i++) {
            if (i == 0) {
                GameUtil.setStep(16);
            } else {
                GameUtil.setStep(8);
            }
            // Each label image is 4 pixels larger than its text in both directions, leaving room
            // for the 1-pixel box.
            Image image = GameUtil.createImage(GameUtil.textWidth(labels[i]) + 4, GameUtil.fontHeight + 4);
            Graphics graphics = image.getGraphics();
            GameUtil.fillRect(graphics, 0, 0, image.getWidth(), image.getHeight(), -16777216);
            GameUtil.drawBox(graphics, 0, 0, image.getWidth(), image.getHeight(), 1, i <= 1 ? -2281 : -15204580);
            GameUtil.drawText(graphics, labels[i], i <= 1 ? -2281 : -15204580, 268435455, 0, 0, image.getWidth(), image.getHeight(), 0, Graphics.HCENTER | Graphics.VCENTER);
            labelImages.add(image);
        }
        // numberImages index 0 holds the text 1, so drawHud shows selectedIndex + 1; the five
        // images match the five item slots.
        numberImages = new SpriteSet();
        for (int i = 1; i <= 5; i++) {
            GameUtil.setStep(16);
            Image image = GameUtil.createImage(GameUtil.textWidth(String.valueOf(i)), GameUtil.fontHeight);
            Graphics graphics = image.getGraphics();
            GameUtil.fillRect(graphics, 0, 0, image.getWidth(), image.getHeight(), -16777216);
            GameUtil.drawText(graphics, String.valueOf(i), -2281, 268435455, 0, 0, image.getWidth(), image.getHeight(), 0, Graphics.HCENTER | Graphics.VCENTER);
            numberImages.add(image);
        }
    }

    private final void addSprite(Sprite sprite) {
        int length = sprites.length;
        // Grows the array by one slot and puts the sprite at the old length, keeping insertion
        // order until drawSprites sorts it.
        sprites = Sprite.resize(sprites, length, 1);
        sprites[length] = sprite;
    }

    private final void layoutSprite(Sprite sprite) {
        // Positions passed to setPosition are shifted left by 6 into 1/64 fixed point. Orbiting
        // kinds instead store an angle, a horizontal radius and a vertical radius in layout, and
        // positionSprite turns these into a position.
        switch (sprite.kind) {
            case 5:
                sprite.setPosition(centerX << 6, centerY << 6);
                return;
            // Kinds 20-23 start at a screen edge and drift: 20 and 23 start from the left with
            // positive speed, and 21 and 22 from the right with negative speed, at different
            // heights relative to centerY.
            case 20:
                sprite.setPosition(-sprite.margin << 6, centerY - 46 << 6);
                sprite.speed = 128;
                return;
            case 21:
                sprite.setPosition(width - sprite.margin - sprite.getWidth() << 6, centerY + 46 << 6);
                sprite.speed = -128;
                return;
            case 22:
                sprite.setPosition(width - sprite.margin - sprite.getWidth() << 6, (centerY - 46) * 2 / 3 << 6);
                sprite.speed = -64;
                return;
            case 23:
                sprite.setPosition(-sprite.margin << 6, (centerY - 46) / 3 << 6);
                sprite.speed = 64;
                return;
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                sprite.layout = new int[3];
                // Item k sits at angle scrollBase + 20 + 72k, so the five items are 72 apart and
                // the selected one lands at 20.
                sprite.layout[0] = scrollBase + 20 + 72 * (sprite.kind - 0);
                sprite.layout[1] = 47;
                sprite.layout[2] = 25;
                positionSprite(sprite);
                return;
            case 16:
                sprite.layout = new int[3];
                sprite.layout[0] = scrollBase + 30;
                sprite.layout[1] = 39;
                sprite.layout[2] = 21;
                // Only itemCount copies are made, each 72 further around the ring; with itemCount
                // 0 none appear.
                for (int i = 0; i < itemCount; i++) {
                    Sprite numSprite = sprite.copy();
                    numSprite.layout[0] = scrollBase + 30 + 72 * i;
                    positionSprite(numSprite);
                    addSprite(numSprite);
                }
                return;
            case 17:
                sprite.layout = new int[3];
                sprite.layout[0] = 46;
                sprite.layout[1] = 39;
                sprite.layout[2] = 21;
                for (int i = 0; i < itemCount; i++) {
                    Sprite lblSprite = sprite.copy();
                    lblSprite.layout[0] = scrollBase + 46 + 72 * i;
                    positionSprite(lblSprite);
                    addSprite(lblSprite);
                }
                return;
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                sprite.layout = new int[3];
                // Subtracting 6 places kinds 11-15 at 360 to 648 plus scrollBase; for example,
                // kind 11 sits at scrollBase + 360.
                sprite.layout[0] = scrollBase + 0 + 72 * (sprite.kind - 6);
                sprite.layout[1] = 39;
                sprite.layout[2] = 21;
                positionSprite(sprite);
                return;
            case 101:
                sprite.layout = new int[3];
                sprite.layout[0] = 0;
                sprite.layout[1] = 47;
                sprite.layout[2] = 25;
                for (int i = 0; i < itemCount; i++) {
                    Sprite teamSprite = sprite.copy();
                    teamSprite.layout[0] = scrollBase + 20 + 72 * i;
                    // Only the copies join the list; the template titleSprite itself is never
                    // added.
                    teamSprite.setAnim(0, i);
                    positionSprite(teamSprite);
                    addSprite(teamSprite);
                }
                return;
            case 100:
                sprite.layout = new int[3];
                // The cursor's angle stays 0 because shiftSprites skips kind 100, so the items
                // rotate past a fixed cursor.
                sprite.layout[0] = 0;
                sprite.layout[1] = 41;
                sprite.layout[2] = 22;
                positionSprite(sprite);
                if (confirming) {
                    sprite.setAnim(2, 0);
                }
                // The cursor is added here rather than in the loop, so it joins the list exactly
                // once.
                addSprite(cursor);
                return;
        }
    }

    // Places a sprite on an ellipse around the center; layout holds angle and the two radii,
    // positions are in 1/64 fixed point.
    private final void positionSprite(Sprite sprite) {
        sprite.setPosition((centerX << 6) + sprite.layout[1] * MathUtil.sin(sprite.layout[0] << 6), (centerY << 6) + sprite.layout[2] * MathUtil.cos(sprite.layout[0] << 6));
    }

    public final void update() {
        if (!MainCanvas.transitioning) {
            GameProgress.setState(2);
        }
        // Steps of 4 reach zero exactly because slides are only ever set to 72 or -72. The cursor
        // returns to animation 0 when the ring stops.
        if (slideOffset > 0) {
            shiftSprites(-4);
            slideOffset -= 4;
            if (slideOffset == 0) {
                cursor.setAnim(0, 0);
            }
        } else if (slideOffset < 0) {
            shiftSprites(4);
            slideOffset += 4;
            if (slideOffset == 0) {
                cursor.setAnim(0, 0);
            }
        }
        if (confirming) {
            // Waits for both the transition and the cursor animation to end, then starts the same
            // slide as the 0x8040 input, but without the itemCount check.
            if (!MainCanvas.transitioning && cursor.isFinished()) {
                selectedIndex = (selectedIndex + 1) % 5;
                slideOffset = 72;
                cursor.setAnim(1, 0);
                if (cursor.frame == 2) {
                    cursor.setMode(2);
                }
                confirming = false;
            }
        } else {
            handleInput();
            // The cursor is animated here rather than in updateSprite, which returns early for
            // kind 100.
            if (cursor.state != 2) {
                cursor.animate();
            }
        }
        for (int i = 0; i < sprites.length; i++) {
            updateSprite(sprites[i]);
        }
        frameCount++;
    }

    private final void handleInput() {
        // Input is ignored mid-slide, so one step finishes before another starts.
        if (slideOffset != 0) {
            return;
        }
        // The confirm mask starts the game and saves flag bytes holding the chosen index,
        // returning before the direction checks.
        if (MainCanvas.isActive(0x50020)) {
            MainCanvas.setTransition(6);
            MainCanvas.switchScreen(6);
            GameProgress.startGame();
            MainCanvas.setFlagByte(0, selectedIndex);
            MainCanvas.setFlagByte(1, 0);
            MainCanvas.setFlagByte(4, 6);
            MainCanvas.saveData(1);
            return;
        }
        if (MainCanvas.isActive(0x20000)) {
            MainCanvas.setTransition(6);
            MainCanvas.switchScreen(2);
            return;
        }
        if (MainCanvas.isActive(0x4010)) {
            // Adding 5 before the modulo keeps the result non-negative. From 0 this gives 4, which
            // is refused unless itemCount is 5.
            int next = (selectedIndex - 1 + 5) % 5;
            if (next + 1 > itemCount) {
                return;
            }
            selectedIndex = next;
            slideOffset = -72;
            cursor.setAnim(1, 0);
            if (cursor.frame == 0) {
                cursor.setMode(2);
            }
        } else if (MainCanvas.isActive(0x8040)) {
            int next = selectedIndex + 1;
            // The step is refused only when next exceeds itemCount. With itemCount 5, index 4
            // gives next 5, which is allowed, and the modulo wraps it to 0.
            if (next > itemCount) {
                return;
            }
            selectedIndex = next % 5;
            slideOffset = 72;
            cursor.setAnim(1, 0);
            if (cursor.frame == 2) {
                cursor.setMode(2);
            }
        }
    }

    /**
     * Moves every orbiting sprite's angle by scrollSpeed and recomputes its position. The cursor,
     * kind 5 and the drifting kinds are left unchanged.
     */
    private final void shiftSprites(int scrollSpeed) {
        for (int i = 0; i < sprites.length; i++) {
            switch (sprites[i].kind) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 101:
                    sprites[i].layout[0] = sprites[i].layout[0] + scrollSpeed;
                    positionSprite(sprites[i]);
                    break;
            }
        }
    }

    private static void updateSprite(Sprite sprite) {
        switch (sprite.kind) {
            // drifting sprites wrap around to the opposite screen edge
            case 20:
            case 23:
                sprite.move();
                // Once past width, the sprite is put back at -(margin + its width) shifted by 6,
                // with its depth passed as the second coordinate.
                if (sprite.x + sprite.margin > width) {
                    sprite.setPosition(-sprite.margin - sprite.getWidth() << 6, sprite.depth);
                    return;
                }
                return;
            case 21:
            case 22:
                sprite.move();
                // Only once it is fully off the left edge does it reappear at width + margin + its
                // width.
                if (sprite.x + sprite.margin + sprite.getWidth() < 0) {
                    sprite.setPosition(width + sprite.margin + sprite.getWidth() << 6, sprite.depth);
                    return;
                }
                return;
            // The cursor is animated in update, and the title copies are not animated at all.
            case 100:
                return;
            case 101:
                return;
        }
        sprite.animate();
    }

    public final void paint(Graphics graphics) {
        // Both values are sine waves shifted down by 6: swayY is scaled by 8 and moves the whole
        // scene, while bobY is scaled by 3, steps faster at 960 per frame, and applies to the
        // titles only.
        swayY = MathUtil.sin(frameCount * 512) * 8 >> 6;
        bobY = MathUtil.sin(frameCount * 960) * 3 >> 6;
        GameUtil.fillRect(graphics, originX, originY, width, height, -10117889);
        // The banner is drawn twice, as a left half anchored at its right edge and a right half
        // anchored at its left edge, meeting at the screen's middle; the second call passes 2
        // where the first passes 0.
        GameUtil.drawImagePart(graphics, bannerImage, originX, originY + swayY + height / 3, width >> 1, height * 2 / 3, 0, Graphics.VCENTER | Graphics.RIGHT);
        GameUtil.drawImagePart(graphics, bannerImage, originX + (width >> 1), originY + swayY + height / 3, width >> 1, height * 2 / 3, 2, Graphics.VCENTER | Graphics.LEFT);
        drawSprites(graphics);
        drawHud(graphics);
    }

    private void drawSprites(Graphics graphics) {
        // sort by depth so nearer sprites are drawn last
        for (int i = 0; i < sprites.length - 1; i++) {
            for (int k = 0; k < (sprites.length - i) - 1; k++) {
                // The sort runs every frame; order only affects drawing, since updates handle each
                // sprite independently.
                if (sprites[k].depth > sprites[k + 1].depth) {
                    Sprite temp = sprites[k];
                    sprites[k] = sprites[k + 1];
                    sprites[k + 1] = temp;
                }
            }
        }
        for (int i = 0; i < sprites.length; i++) {
            // Drifting kinds 20-23 ignore swayY, titles add bobY on top of it, and everything else
            // sways.
            if (sprites[i].kind >= 20 && sprites[i].kind <= 23) {
                sprites[i].draw(graphics, originX, originY, 0);
            } else if (sprites[i].kind == 101) {
                sprites[i].draw(graphics, originX, originY + swayY + bobY, 0);
            } else {
                sprites[i].draw(graphics, originX, originY + swayY, 0);
            }
        }
    }

    private void drawHud(Graphics graphics) {
        // The HUD is hidden during a slide, when selectedIndex already names the target item.
        if (slideOffset != 0) {
            return;
        }
        GameUtil.drawImagePart(graphics, labelImages.images[0], originX + (width - labelImages.imageWidth(0) >> 1), originY + 4, labelImages.imageWidth(0), labelImages.imageHeight(0), 0, Graphics.HCENTER | Graphics.VCENTER);
        // The number image is drawn on top of label 0, in the same box and with the same size.
        GameUtil.drawImagePart(graphics, numberImages.images[selectedIndex], originX + (width - labelImages.imageWidth(0) >> 1), originY + 4, labelImages.imageWidth(0), labelImages.imageHeight(0), 0, Graphics.HCENTER | Graphics.VCENTER);
        // Flag ints 1-5 hold per-item values; the line and its digits appear only when the
        // selected item's value is positive.
        if (MainCanvas.getFlagInt(1 + selectedIndex) > 0) {
            GameUtil.drawImagePart(graphics, labelImages.images[1], originX, (originY + height) - 2 - (labelImages.imageHeight(1) << 1), width, labelImages.imageHeight(1), 0, Graphics.HCENTER | Graphics.VCENTER);
            GameUtil.drawDigits(graphics, digitFont, '0', 1, String.valueOf(MainCanvas.getFlagInt(1 + selectedIndex)), originX, (originY + height) - 1 - labelImages.imageHeight(1), width, labelImages.imageHeight(1), Graphics.HCENTER | Graphics.VCENTER);
        }
        // Labels 2 and 3 are pinned to the bottom corners, so entry 10 must split into at least
        // four lines.
        labelImages.drawItem(graphics, 2, originX, originY, width, height, 0, Graphics.LEFT | Graphics.BOTTOM);
        labelImages.drawItem(graphics, 3, originX, originY, width, height, 0, Graphics.RIGHT | Graphics.BOTTOM);
    }

    public final void showNotify() {
    }

    public final void hideNotify() {
    }

    /**
     * Keys are polled in handleInput through MainCanvas.isActive, so this hook has nothing to do.
     */
    public final void onKeyEvent(int key) {
    }
}

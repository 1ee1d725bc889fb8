import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Writes the game's data into src/main/resources (run from the project root:
 * java tools/MakeData.java). Art is placeholder: every image is a rectangle of one colour;
 * sounds are short quiet tones. Pak: int count, then per entry int length and the bytes.
 */
public class MakeData {
    static final Path OUT = Path.of("src/main/resources");

    // ---- containers and basic entries ----

    static class Pak {
        final List<byte[]> entries = new ArrayList<>();

        int add(byte[] b) {
            entries.add(b);
            return entries.size() - 1;
        }

        int image(int w, int h, int rgb) {
            return add(png(w, h, rgb));
        }

        void write(String name) throws IOException {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            out.writeInt(entries.size());
            for (byte[] e : entries) {
                out.writeInt(e.length);
                out.write(e);
            }
            Files.write(OUT.resolve(name), bos.toByteArray());
        }
    }

    static byte[] png(int w, int h, int rgb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                img.setRGB(x, y, rgb);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", bos);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return bos.toByteArray();
    }

    static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** 8 kHz, 8-bit unsigned mono PCM: a quiet square tone per listed frequency, ms each. */
    static byte[] wav(int ms, int... hz) {
        int per = 8 * ms, n = per * hz.length;
        byte[] b = new byte[44 + n];
        String[] tags = { "RIFF", "WAVE", "fmt ", "data" };
        int[] at = { 0, 8, 12, 36 };
        for (int t = 0; t < 4; t++)
            System.arraycopy(tags[t].getBytes(StandardCharsets.US_ASCII), 0, b, at[t], 4);
        le(b, 4, 36 + n, 4);
        le(b, 16, 16, 4); // fmt chunk size
        le(b, 20, 1, 2); // PCM
        le(b, 22, 1, 2); // mono
        le(b, 24, 8000, 4); // sample rate
        le(b, 28, 8000, 4); // byte rate
        le(b, 32, 1, 2); // block align
        le(b, 34, 8, 2); // bits per sample
        le(b, 40, n, 4);
        for (int i = 0; i < n; i++) {
            int f = hz[i / per];
            b[44 + i] = (byte) (128 + ((i * 2 * f / 8000) % 2 == 0 ? 12 : -12));
        }
        return b;
    }

    static void le(byte[] b, int at, int v, int len) {
        for (int i = 0; i < len; i++)
            b[at + i] = (byte) (v >> 8 * i);
    }

    // ---- sprite entries (spec: images, animations, hit boxes) ----

    static class Spr {
        final List<int[]> images = new ArrayList<>(), anims = new ArrayList<>(), boxes = new ArrayList<>();

        /** Image entry e of the pak open at load, its top-left at (ax, ay) from the origin. */
        Spr img(int e, int ax, int ay) {
            images.add(new int[] { e, ax, ay });
            return this;
        }

        Spr anim(int... frames) {
            anims.add(frames);
            return this;
        }

        /** count animations with the same frames. */
        Spr anims(int count, int... frames) {
            for (int i = 0; i < count; i++)
                anim(frames);
            return this;
        }

        Spr box(int x, int y, int w, int h) {
            boxes.add(new int[] { x, y, w, h });
            return this;
        }

        byte[] bytes() {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            try {
                out.writeByte(images.size());
                for (int[] i : images) {
                    out.writeShort(i[0]);
                    out.writeShort(i[1]);
                    out.writeShort(i[2]);
                }
                out.writeByte(anims.size());
                for (int[] a : anims) {
                    out.writeByte(a.length);
                    for (int f : a)
                        out.writeByte(f);
                }
                out.writeByte(boxes.size());
                for (int[] b : boxes)
                    for (int v : b)
                        out.writeShort(v);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return bos.toByteArray();
        }
    }

    /** One w x h image per colour, origin at the feet centre, box 0 = the image. */
    static Spr feet(Pak p, int w, int h, int... colors) {
        Spr s = new Spr();
        for (int c : colors)
            s.img(p.image(w, h, c), -w / 2, -h);
        return s;
    }

    /** One w x h image per colour, origin at the centre. */
    static Spr centre(Pak p, int w, int h, int... colors) {
        Spr s = new Spr();
        for (int c : colors)
            s.img(p.image(w, h, c), -w / 2, -h / 2);
        return s;
    }

    static Spr centreBox(Pak p, int w, int h, int... colors) {
        return centre(p, w, h, colors).box(-w / 2, -h / 2, w, h);
    }

    // ---- levels ----

    static final int TILE = 16, ROWS = 20, FLOOR = 19;

    /**
     * One line per level (config.pak entry stage * 5 + act). The floor (tile 1 on row 19) is
     * always laid. Words: "#t@c0-c1,r0-r1" fills tiles; "type@col,row" places a sprite,
     * "type@c0-c1,row" a run of them, ":f" adds flags (f = param * 4 + direction). Sprites that
     * GameScreen2 drops 2 px into the row below (player in act 0, enemies) stand on row 17 so
     * that they fall onto the floor; acts 1..4 start the player high up (it falls in).
     * Boss acts: the arena is columns 16..30 (the view pins there); the player jumps the low
     * wall at column 15 to get in, and the walls at 15 and 31 turn it round inside.
     */
    static final String[] LEVELS = {
        // stage 0: the act 0 start ledge lets the cutscene's runners pass under the player
        "64 #3@0-7,15 0@2,13 29@10,18 1@12-16,17 1@20-22,15 6@26,17 1@30-33,17 9@36,14 45@40,18 6@44,17 28@52,17",
        "64 0@1,2 1@10-14,17 30@18,18 6@24,17 1@28-31,15 40@34,18 6@40,17 4@42,17 29@48,18 28@52,17",
        "64 0@1,2 1@8-12,17 9@20,14 2@24,15 32@28,18 6@32,17 48@36,10 1@38-41,17 49@44,16:4 28@52,17",
        "64 0@1,2 1@8-12,17 6@18,17 35@24,17:17 1@30-33,14 8@36,17 36@40,8:1 1@42-44,17 28@52,17",
        "32 #2@15,17-18 #2@31,0-18 0@1,2 1@5-9,17 29@12,18 44@24,6 18@28,18",
        // stage 1
        "64 0@2,17 1@10-14,17 7@22,17 34@26,4 1@28-31,15 11@34,17 40@38,18 4@40,17 7@44,17 28@52,17",
        "64 0@1,2 1@8-12,17 8@18,17 42@22,3 2@24,15 11@30,17 1@34-37,17 45@40,18 6@44,17 28@52,17",
        "64 0@1,2 1@8-12,17 30@16,18 7@22,17 1@26-29,14 9@32,13 4@36,17 49@38,16:8 1@40-43,17 28@52,17",
        "64 0@1,2 1@8-12,17 11@20,17 35@26,17:17 3@32,15 8@38,17 43@42,3 1@42-44,17 28@52,17",
        "32 #2@15,17-18 #2@31,0-18 0@1,2 1@5-9,17 40@12,18 44@24,6 18@28,18",
        // stage 2
        "64 0@2,17 1@10-14,17 10@22,17 39@26,18 1@30-33,15 7@36,17 4@40,17 29@42,18 28@52,17",
        "64 0@1,2 1@8-12,17 12@20,17 36@24,8:1 2@28,15 14@34,17 1@38-41,17 28@52,17",
        "64 0@1,2 1@8-12,17 7@18,17 48@24,9:4 1@28-31,14 11@34,17 5@38,17 30@42,18 28@52,17",
        "64 0@1,2 1@8-12,17 8@18,17 34@24,4 4@28,17 9@32,13 45@38,18 1@40-43,17 28@52,17",
        "32 #2@15,17-18 #2@31,0-18 0@1,2 1@5-9,17 29@12,18 44@24,6 18@28,18",
        // stage 3
        "64 0@2,17 1@10-14,17 13@22,17 42@26,3 1@30-33,15 11@36,17 4@40,17 40@42,18 28@52,17",
        "64 0@1,2 1@8-12,17 17@22,13 37@26,18 3@30,15 7@36,17 1@40-43,17 28@52,17",
        "64 0@1,2 1@8-12,17 8@18,17 32@24,18 1@28-31,14 10@34,17 4@38,17 49@40,16:4 28@52,17",
        "64 0@1,2 1@8-12,17 11@18,17 35@24,17:17 2@30,15 13@36,17 43@40,3 1@42-44,17 28@52,17",
        "32 #2@15,17-18 #2@31,0-18 0@1,2 1@5-9,17 45@12,18 44@24,6 18@28,18",
        // stage 4 (its boss act holds no other enemy: the boss's split assumes layer 2 is its own)
        "64 0@2,17 1@10-14,17 9@20,13 39@26,18 1@30-33,15 7@36,17 4@40,17 29@42,18 28@52,17",
        "64 0@1,2 1@8-12,17 14@22,17 37@28,18 2@32,15 17@38,13 1@40-43,17 28@52,17",
        "64 0@1,2 1@8-12,17 12@20,17 36@26,8:3 4@30,17 11@34,17 48@38,9:4 1@40-43,17 28@52,17",
        "64 0@1,2 1@8-12,17 13@18,17 34@24,4 5@28,17 9@34,13 40@38,18 1@40-43,17 28@52,17",
        "32 #2@15,17-18 #2@31,0-18 0@1,2 1@5-9,17 40@12,18 44@24,6 18@28,18",
    };

    static byte[] level(String line) {
        String[] words = line.trim().split("\\s+");
        int cols = Integer.parseInt(words[0]);
        byte[] tiles = new byte[cols * ROWS];
        java.util.Arrays.fill(tiles, (byte) -1);
        for (int c = 0; c < cols; c++)
            tiles[FLOOR * cols + c] = 1;
        Map<Integer, List<int[]>> spawns = new LinkedHashMap<>();
        int count = 0;
        for (int w = 1; w < words.length; w++) {
            String word = words[w];
            boolean tile = word.startsWith("#");
            String[] a = word.replace("#", "").split("[@,:]");
            int what = Integer.parseInt(a[0]);
            int[] cs = range(a[1]), rs = range(a[2]);
            int flags = a.length > 3 ? Integer.parseInt(a[3]) : 0;
            for (int r = rs[0]; r <= rs[1]; r++)
                for (int c = cs[0]; c <= cs[1]; c++) {
                    if (tile) {
                        tiles[r * cols + c] = (byte) what;
                    } else {
                        spawns.computeIfAbsent(what, k -> new ArrayList<>()).add(new int[] { c, r, flags });
                        count++;
                    }
                }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] { TILE, TILE, (byte) cols, ROWS });
        out.writeBytes(tiles);
        if (count > 255)
            throw new IllegalStateException("too many spawns: " + line);
        out.write(count);
        for (Map.Entry<Integer, List<int[]>> e : spawns.entrySet()) {
            out.write(e.getKey());
            out.write(e.getValue().size());
            for (int[] s : e.getValue())
                out.writeBytes(new byte[] { (byte) s[0], (byte) s[1], (byte) s[2] });
        }
        return out.toByteArray();
    }

    static int[] range(String s) {
        String[] p = s.split("-");
        int a = Integer.parseInt(p[0]);
        return new int[] { a, p.length > 1 ? Integer.parseInt(p[1]) : a };
    }

    // ---- the game's sprite templates (config.pak 25 + type), images appended to img.pak ----

    static Spr[] templates(Pak img) {
        Spr[] t = new Spr[50];
        // 0 player: 27 animations over 6 poses (stand, run, air, attack, hurt, pose), 4 boxes:
        // 0 body, 1 the column above it (trips falling blocks), 2 the slide box at the feet,
        // 3 the attack range in front.
        Spr p = feet(img, 24, 32, 0x2050E0, 0x3070F0, 0x30C0E0, 0xF08020, 0xE02020, 0xF0E040);
        p.anim(0, 0).anim(1, 1, 0, 0).anim(2, 2, 2).anim(2, 2).anim(2, 5, 2, 5).anim(5, 2).anim(2, 2) // 0..6
                .anim(2, 2, 2).anim(2, 2, 2, 2).anim(2, 2, 2).anim(3, 3, 3, 3).anim(3, 3, 3).anim(4, 4) // 7..12
                .anim(5, 5, 5, 5).anim(fill(22, 5)).anim(5, 3, 5, 3).anim(4).anim(1, 0) // 13..17 (14: the pull, 22 frames)
                .anim(5, 0, 5, 0, 5, 0).anim(2, 2, 2, 2).anim(2, 2).anim(2, 2, 2).anim(0, 0, 0) // 18..22
                .anim(2, 2).anim(0, 5, 0, 5).anim(0).anim(2, 2); // 23..26
        t[0] = p.box(-6, -28, 12, 28).box(-6, -160, 12, 160).box(-12, -4, 24, 8).box(6, -28, 28, 28);
        // 1..5 items (coin, 5 coins, 10 coins, health, the carried item)
        int[] itemColors = { 0xF0D000, 0xF0A000, 0xF06000, 0xF070B0, 0x40E040 };
        for (int i = 1; i <= 5; i++)
            t[i] = centreBox(img, 12, 12, itemColors[i - 1]).anim(0).anim(0, 0, 0, 0);
        // 6..14, 17 enemies: animations 0..5 (0 normal, 1 stunned/stomped, 2 knocked away,
        // 3..5 the actions of the hopper, the trap, the diver and the shooter); boxes 0..2.
        int hit = img.image(20, 20, 0xFFFFFF);
        int[] enemies = { 6, 7, 8, 9, 10, 11, 12, 13, 14, 17 };
        int[] colors = { 0xC04040, 0xC07040, 0x40A040, 0x8040C0, 0x404040, 0xA0A000, 0x2080A0, 0x804000, 0x606090, 0x903060 };
        for (int k = 0; k < enemies.length; k++) {
            Spr e = feet(img, 20, 20, colors[k], colors[k] | 0x202020);
            e.img(hit, -10, -20);
            t[enemies[k]] = e.anim(0, 1).anim(2, 2, 2).anim(2, 2).anim(1, 1, 1, 1).anim(1, 1, 1, 1, 1, 1).anim(0, 0, 0, 0)
                    .box(-8, -18, 16, 18).box(-8, -18, 16, 18).box(-8, -18, 16, 18);
        }
        t[15] = centreBox(img, 6, 6, 0xFF4000).anim(0); // shot
        t[16] = centreBox(img, 12, 12, 0xFFFF80).anim(0); // bonus
        // 18 boss: animations 0..13 over 4 poses (idle, wind-up, charge, hurt), boxes 0..2
        Spr b = feet(img, 32, 32, 0x8020A0, 0xC020C0, 0xE02060, 0xF0F0F0);
        b.anim(0, 0).anim(1, 1, 1, 1).anim(2, 2).anim(0, 0, 0).anim(1, 1, 1, 1).anim(2, 2).anim(0, 0) // 0..6
                .anim(1, 1, 1, 1).anim(2, 2).anim(2, 2).anim(3, 3, 3, 3).anim(3, 3).anim(3, 3).anim(3, 3, 3, 3); // 7..13
        t[18] = b.box(-14, -30, 28, 30).box(-14, -30, 28, 30).box(-14, -30, 28, 30);
        // 19..27 effects (27 flickers between two frames)
        for (int type = 19; type <= 26; type++)
            t[type] = centreBox(img, 8, 8, 0xE0E0E0 - (type - 19) * 0x101010).anim(0, 0, 0, 0);
        t[27] = centreBox(img, 10, 10, 0xFFFFFF, 0x808080).anim(0, 1);
        // 28..45, 48, 49 obstacles and props
        t[28] = centreBox(img, 12, 48, 0xFFFFFF).anim(0); // goal post
        t[29] = feet(img, 12, 24, 0x30A030, 0x50C050).box(-6, -24, 12, 24).anim(0, 1);
        t[30] = feet(img, 16, 16, 0x909090, 0xB0B0B0).box(-8, -16, 16, 16).anim(0, 0).anim(1, 1);
        t[31] = feet(img, 32, 16, 0xA08040).box(-16, -16, 32, 16).anim(0);
        t[32] = feet(img, 16, 16, 0x707070).box(-8, -16, 16, 16).anim(0);
        t[33] = centreBox(img, 8, 8, 0xA06030).anim(0, 0, 0, 0); // debris
        t[34] = centreBox(img, 16, 16, 0x606060).anim(0).anim(0, 0, 0, 0).anim(0); // falling block
        t[35] = feet(img, 32, 8, 0x8080FF, 0xA0A0FF).box(-16, -8, 32, 8).anim(0).anim(1); // lift
        t[36] = centreBox(img, 16, 16, 0xC0C040).anim(0, 0).anim(0, 0); // swing
        t[37] = feet(img, 16, 16, 0x4060A0).box(-8, -16, 16, 16).anim(fill(30, 0)); // dropper
        t[38] = centreBox(img, 8, 8, 0x60A0FF).anim(0, 0).anim(0, 0, 0, 0, 0, 0); // drop, splash
        t[39] = feet(img, 16, 64, 0x806040).box(-8, -64, 16, 64).anim(0); // rising pillar
        t[40] = feet(img, 12, 24, 0xC06060, 0xE08080).box(-6, -24, 12, 24).anim(0, 1);
        t[41] = centreBox(img, 12, 12, 0xFFFF00).anim(0, 0, 0, 0).anim(0, 0).anim(0, 0, 0, 0).anim(0, 0, 0, 0, 0, 0);
        t[42] = centreBox(img, 16, 16, 0x505080).anim(0);
        t[43] = centreBox(img, 16, 16, 0x805050).anim(0);
        t[44] = centreBox(img, 8, 8, 0x303030).anim(0); // where the boss's reward drops
        t[45] = feet(img, 16, 24, 0x50A0A0).box(-8, -24, 16, 24).anim(0);
        // 46 the goal item after a boss: frame = stage
        t[46] = centreBox(img, 16, 16, 0xFF0000, 0xFF8000, 0xFFFF00, 0x00FF00, 0x00FFFF).anim(0, 1, 2, 3, 4);
        t[47] = centreBox(img, 4, 4, 0xFFFFA0).anims(3, 0, 0, 0, 0); // spark
        t[48] = centreBox(img, 16, 12, 0xF0F0F0).anim(0, 0);
        t[49] = centreBox(img, 8, 8, 0xA0FFA0).anims(3, 0, 0, 0, 0, 0, 0);
        for (int i = 0; i < 50; i++)
            if (t[i] == null)
                t[i] = centreBox(img, 8, 8, 0xFF00FF).anim(0);
        return t;
    }

    static int[] fill(int n, int v) {
        int[] a = new int[n];
        java.util.Arrays.fill(a, v);
        return a;
    }

    // ---- texts ----

    static final String[] COVER_TEXTS = { "OK", "Back", "- Empty slot -", "0: clear this slot", "Stage", "Lives", "Score",
            "Reached", "Continue", "Stage select", "Extra lives bought: ", ". ", "Each new game starts with ",
            " lives. Fire jumps; hold it to jump higher." };

    /** else.pak 41: 0, 1 the address and text charged; 2, 3 soft keys of the offer pages, 4 of the last. */
    static final String[] PROMPT_TEXTS = { "0000", "LIVES", "Buy", "Back", "OK", "Out of lives!", "Buy 5 more lives?",
            "Thank you! 5 lives added.", "No lives were added.", "Bought ", " times. ", "New games start with ",
            " lives. ", "Lives now: ", ".", "Back: play on.", "No more extra lives can be bought." };

    /** talk.pak: stage * 3 (act 0), stage * 3 + 1 (boss act), stage * 3 + 2 (after the goal item), then 15..18. */
    static final String[] TALK = {
        "0`What a day for a run! Fire starts me off.`8`1`Ha! You will never catch up!",
        "1`So you made it this far.`0`Let us settle this!",
        "0`Got it! On to the next place.`2`Well run!",
        "2`Now you can strike ahead: fire when one is near.`0`Good to know.",
        "1`Back again? Hit me if you can!`0`Here I come!",
        "0`Two places done.`2`Three to go!",
        "2`Now you can dive: press fire while falling.`0`Let us try it.",
        "1`Lightning, meet runner.`0`Bring it on!",
        "0`That was close.`2`Keep going!",
        "2`The road gets rough from here.`0`I am ready.",
        "1`The ground itself will stop you!`0`We will see.",
        "0`One place left.`2`You can do it!",
        "2`This is the last stretch.`0`Then let us finish it.",
        "1`You will not pass me twice!`0`Watch me.",
        "0`It is over at last.`2`Let us go home.",
        "1`Ugh... you win this time.`0`See you around!",
        "1`No! Not again...`0`It is over.",
        "1`Too slow!`5`Game over.",
        "5`And so the long run ended.`0`Time for a rest.`2`Thanks for playing!",
    };

    public static void main(String[] args) throws IOException {
        Files.createDirectories(OUT);

        Pak logo = new Pak(); // 0..2 pages, 3 the page colours
        logo.image(160, 80, 0xF0F0F0);
        logo.image(160, 80, 0x2040A0);
        logo.image(200, 100, 0xF0C020);
        logo.add(new byte[] { 0, 0, 0, 0x20, 0x20, 0x20, 0x10, 0x30, 0x60 });
        logo.write("logo.pak");

        Pak loading = new Pak(); // 0, 1 the runner's two poses, 2 the bar
        loading.image(12, 12, 0x40C0FF);
        loading.image(12, 12, 0x80E0FF);
        loading.image(240, 4, 0x40C0FF);
        loading.write("loading.pak");

        Pak sound = new Pak(); // 0 jump 1 goal 2 death 3 coin 4 hover 5 hurt 6 hit 7 stomp 8 blast 9 music
        int[][] tones = { { 660 }, { 523, 784 }, { 330, 220 }, { 1320 }, { 440 }, { 200 }, { 880 }, { 550 }, { 150 },
                { 262, 330, 392, 330 } };
        for (int i = 0; i < 10; i++)
            sound.add(wav(i == 9 ? 250 : 100 / tones[i].length, tones[i]));
        sound.write("sound.pak");

        // img.pak: 16 tiles, then the images of every sprite loaded while it is open
        Pak img = new Pak();
        int[] tileColors = { 0x805020, 0x30A030, 0xA04030, 0xC0A060, 0x208020, 0xD0E0F0, 0xC08040, 0xE0E0E0, 0x606060,
                0x707090, 0x907070, 0x709070, 0x90C0F0, 0xB0D0B0, 0xD0B0B0, 0xB0B0D0 };
        for (int c : tileColors)
            img.image(TILE, TILE, c);
        byte[] flags = { 1, 1, 1, 1, 0, 0, 1, 17, 1, 1, 1, 1, 0, 0, 0, 0 }; // 1 solid, 16 hazard; 6 breaks
        Files.write(OUT.resolve("gameconfig"), flags);

        Spr[] t = templates(img);
        Pak config = new Pak();
        for (String line : LEVELS)
            config.add(level(line));
        for (Spr s : t)
            config.add(s.bytes());
        config.write("config.pak");

        // The title hero uses the player's first images (0 walk, 1 circling a corner)
        Spr hero = new Spr();
        for (int i = 0; i < 3; i++)
            hero.img(t[0].images.get(i)[0], -12, -32);
        hero.anim(1, 0).anim(2, 2).box(-6, -28, 12, 28);

        // Stage select sprites built under img.pak: 50 effect, 51 LED, 52 cursor
        Spr effect = centre(img, 4, 4, 0xFFFFFF, 0xFFE080, 0x80E0FF).box(-2, -2, 4, 4);
        effect.anim(fill(10, 0)).anim(fill(10, 1)).anim(fill(10, 2));
        Spr led = centre(img, 12, 12, 0xFF2020, 0xFF9020, 0xFFFF20, 0x20FF20, 0x20FFFF).anim(0, 1, 2, 3, 4)
                .box(-6, -6, 12, 12);
        Spr cursor = feet(img, 16, 12, 0xFFFFFF, 0xFFFF00).anim(0, 1).anim(1, 1, 1, 1).anim(0).box(-8, -12, 16, 12);
        img.write("img.pak");

        Pak menu = new Pak(); // 0 decor, 1..18 item icons, 19..22 cursor, 23..24 banners, 25..27 texts
        menu.image(32, 32, 0x0DC0D5);
        for (int i = 1; i <= 18; i++)
            menu.image(36, 36, 0x2040A0 + i * 0x080806);
        for (int i = 0; i < 4; i++)
            menu.image(44, 44, 0xF0C020 - i * 0x101000);
        menu.image(160, 24, 0x2060C0);
        menu.image(160, 24, 0x20A060);
        menu.add(text("One-button runner.\nPlaceholder data: plain boxes and beeps, made by tools/MakeData.java."));
        menu.add(text("The hero runs by itself.\nFire: jump (hold it to jump higher).\nLand on enemies to stomp"
                + " them.\nReach the goal post to end an act.\nThe fifth act of each stage is a boss fight."));
        menu.add(text("http://localhost/"));
        menu.write("menu.pak");

        Pak cover = new Pak(); // 0..1 buttons, 2..3 backgrounds, 4..8 icon frames, 9 hero, 10 texts
        cover.image(120, 32, 0xC7B299);
        cover.image(120, 32, 0x9C9C9C);
        cover.image(240, 320, 0x305080);
        cover.image(240, 96, 0x306030);
        for (int i = 0; i < 5; i++)
            cover.image(24, 24, 0xF0A020 + i * 0x000C10);
        cover.add(hero.bytes());
        cover.add(text(String.join("\n", COVER_TEXTS)));
        cover.write("cover.pak");

        Pak other = new Pak(); // else.pak
        other.image(16, 20, 0x804020); // 0 boss bar end (drawn at both ends of the bar)
        for (int i = 0; i <= 10; i++) // 1..11 combo digits '0'..'9', ':'
            other.image(i == 10 ? 6 : 12, 16, 0xFFE040);
        for (int i = 0; i <= 10; i++) // 12..22 HUD digits '0'..'9', ':'
            other.image(i == 10 ? 4 : 8, 11, 0xFFFFFF);
        int[] faces = { 0x3070F0, 0x8020A0, 0x30A030 };
        for (int f : faces) { // 23..28 portraits: face then mouth, for speakers 0, 1, 2
            other.image(48, 48, f);
            other.image(12, 6, 0xE04040);
        }
        other.image(120, 26, 0x203040); // 29 HUD frame
        other.image(80, 6, 0x40E040); // 30 health bar
        other.image(12, 8, 0xFFFFFF); // 31 dialog arrow
        other.image(8, 8, 0x00AEEF); // 32 frame corner (selected)
        other.image(4, 312, 0x00AEEF); // 33 frame edge (selected), long enough for a full-screen frame
        other.image(8, 8, 0x676767); // 34 frame corner
        other.image(4, 312, 0x676767); // 35 frame edge
        other.image(120, 30, 0x202060); // 36 paused banner
        other.image(40, 16, 0x404040); // 37 paused soft key
        other.image(40, 16, 0x404040); // 38 menu soft key left
        other.image(40, 16, 0x404040); // 39 menu soft key right
        other.image(140, 40, 0x600000); // 40 game over banner
        other.add(text(String.join("\n", PROMPT_TEXTS))); // 41
        other.write("else.pak");

        Pak selImg = new Pak(); // 0..29 carousel images, 30 logo, 31..40 digits, 41..45 stage icons, 46..49 overlays
        int[][] sizes = { { 24, 24 }, { 24, 24 }, { 24, 24 }, { 24, 24 }, { 24, 24 }, { 48, 32 }, { 10, 10 }, { 10, 10 },
                { 10, 10 }, { 10, 10 }, { 10, 10 }, { 14, 14 }, { 14, 14 }, { 14, 14 }, { 14, 14 }, { 14, 14 }, { 12, 6 },
                { 6, 12 }, { 40, 72 }, { 40, 72 }, { 48, 16 }, { 40, 14 }, { 56, 18 }, { 32, 12 } };
        Pak selSpr = new Pak();
        for (int i = 0; i < 30; i++) {
            int[] s = sizes[Math.min(i, sizes.length - 1)];
            int e = selImg.image(s[0], s[1], 0x405080 + i * 0x060A04);
            if (i < 24) {
                Spr spr = new Spr().img(e, -s[0] / 2, i >= 20 ? -s[1] / 2 : -s[1]).anim(0);
                selSpr.add(spr.bytes());
            }
        }
        selImg.image(200, 100, 0x2050A0); // 30 logo
        for (int i = 0; i < 10; i++)
            selImg.image(8, 12, 0xFFFFFF); // 31..40 digits
        for (int i = 0; i < 5; i++)
            selImg.image(100, 20, 0xF0C020 - i * 0x200000); // 41..45 stage icons
        selImg.image(180, 28, 0x203060); // 46 top banner
        selImg.image(120, 20, 0x203060); // 47 best-score banner
        selImg.image(40, 16, 0x404040); // 48 left soft key
        selImg.image(40, 16, 0x404040); // 49 right soft key
        selImg.add(effect.bytes()); // 50
        selImg.add(led.bytes()); // 51
        selImg.add(cursor.bytes()); // 52
        selImg.write("selectimg.pak");
        selSpr.write("selectspr.pak");

        Pak talk = new Pak();
        for (String s : TALK)
            talk.add(text(s));
        talk.write("talk.pak");
    }
}

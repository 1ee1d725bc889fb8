/*
 * Checks the start of the game in the emulated phone: the logo pages and loading bar, the title
 * ring menu, the sound item and record 0, the help and about pages, the item that sends an address
 * to the host, and exit. Tests read game fields by name through Phone, compare pixels of rendered
 * frames, and wait with until or reach while the game runs. The helpers compare colours with a
 * tolerance, read a pak entry as UTF-8, and flatten a TextFrame's wrapped lines so that texts
 * compare without whitespace.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Jobs 1 to 6: the start, the title ring and what its items do. */
public class TitleTest {
	/**
	 * Blue, green and red may each differ by up to 8, so blended pixels still match; the top byte
	 * is not compared.
	 */
	static boolean near(int rgb, int expected) {
		for (int shift = 0; shift < 24; shift += 8)
			if (Math.abs((rgb >> shift & 255) - (expected >> shift & 255)) > 8)
				return false;
		return true;
	}

	/**
	 * GameUtil.loadBytes returns the numbered entry of the named pak, decoded here as UTF-8.
	 */
	static String text(Phone p, String pak, int entry) throws Exception {
		return new String((byte[]) p.call("GameUtil.loadBytes", pak, entry), "UTF-8");
	}

	/** The words of the text a TextFrame holds, ignoring how it wrapped them. */
	static String words(Phone p, Object frame) {
		return String.join("", (String[]) p.get(frame, "lines")).replaceAll("\\s", "");
	}

	@Test
	public void job01_logoPagesOverTheirColoursThenLoadingBarThenTitle() throws Exception {
		try (Phone p = Phone.start()) {
			assertTrue(p.until(() -> p.screenName().equals("LogoScreen"), 50));
			Object logo = p.screen();
			int pages = p.num(logo, "pageCount");
			byte[] colours = (byte[]) p.get(logo, "colors");
			// colors holds three bytes, red, green and blue, for each page.
			assertTrue("logo pages", pages > 0 && colours.length >= 3 * pages);
			for (int page = 0; page < pages; page++) {
				// Packs page k's bytes into 0xRRGGBB; & 255 undoes Java's sign extension of bytes.
				int k = page, rgb = (colours[3 * k] & 255) << 16 | (colours[3 * k + 1] & 255) << 8 | colours[3 * k + 2] & 255;
				// Waits until page k is shown with no transition running.
				assertTrue("page " + k, p.until(() -> p.num(logo, "index") == k && !p.is("MainCanvas.transitioning"), 60));
				long shown = p.counted();
				assertTrue("page " + k + " over its colour", p.until(() -> near(p.frame().getRGB(1, 1), rgb), 10));
				// No key pressed: the page stays 20 ticks (the last one then fades out to the title).
				assertTrue(p.until(() -> p.num(logo, "index") != k || p.is("MainCanvas.transitioning"), 60));
				long ticks = p.counted() - shown;
				// The 18 to 30 window around the 20 ticks allows for polling delay at both ends.
				assertTrue("page " + k + " shown " + ticks + " ticks", ticks >= 18 && ticks <= 30);
			}
			assertTrue("loading bar", p.until(() -> p.is("MainCanvas.loadingActive"), 50));
			// The bar fills the middle of the screen from the left while the paks load.
			int y = 320 / 2 + 5;
			assertTrue(p.until(() -> {
				BufferedImage f = p.frame();
				return (f.getRGB(40, y) & 0xFFFFFF) != 0 && (f.getRGB(236, y) & 0xFFFFFF) == 0;
			}, 600));
			assertTrue(p.reach("GameScreen", 600));
			assertFalse(p.is("MainCanvas.loadingActive"));
			assertEquals(100, p.num("GameUtil.progress"));
			assertEquals(100, p.num("MainCanvas.progressShown"));
		}
	}

	@Test
	public void job02_titleWaitsForAKeyThenTheRingTurnsTheHeroWalksAndMusicPlays() throws Exception {
		try (Phone p = Phone.start().toTitle()) {
			Object title = p.screen();
			assertEquals(0, p.num(title, "mode"));
			// Sound entry 9 is the music.
			assertTrue("music", p.until(() -> p.playing(9), 30));
			p.frames(15);
			// Fifteen frames with no key leave the ring closed.
			assertEquals("group 0 waits for a key", 0, p.num("MainCanvas.currentGroup"));
			p.press(Phone.DOWN);
			assertTrue(p.until(() -> p.num("MainCanvas.currentGroup") == 1 && p.num("MainCanvas.menuState") == 0, 100));
			// The six ring items in order, item 0 first.
			assertArrayEquals(new byte[] { 2, 10, 5, 6, 17, 14 }, p.ring());
			p.press(Phone.RIGHT);
			// RIGHT from item 0 wraps to 5, the last of six; LEFT then goes up, 5 to 0 to 1.
			assertEquals(5, p.num("MainCanvas.currentItem"));
			// Each item is 3840 units of ring angle, so item 5 sits at 19200.
			assertTrue("ring turns to item 5", p.until(() -> p.num("MainCanvas.ringAngle") == 5 * 3840, 40));
			p.press(Phone.LEFT, 2);
			assertEquals(1, p.num("MainCanvas.currentItem"));
			assertTrue("ring turns to item 1", p.until(() -> p.num("MainCanvas.ringAngle") == 3840, 40));
			// One lap of the hero: four sides of 36 straight ticks and 10 round a corner.
			Object hero = p.get(title, "hero");
			Set<Integer> facings = new HashSet<>();
			int[] box = { 999, 999, -999, -999 };
			// One lap of 4 × 46 ticks, plus 4 spare.
			long end = p.counted() + 4 * 46 + 4;
			while (p.counted() < end) {
				int x = p.num(hero, "x"), y = p.num(hero, "y");
				box[0] = Math.min(box[0], x);
				box[1] = Math.min(box[1], y);
				box[2] = Math.max(box[2], x);
				box[3] = Math.max(box[3], y);
				facings.add(p.num(hero, "facing"));
				Thread.sleep(10);
			}
			// Each of the four sides of the lap brings its own facing.
			assertEquals(new HashSet<>(Arrays.asList(0, 5, 3, 6)), facings);
			int mx = p.num("MainCanvas.menuX"), my = p.num("MainCanvas.menuY");
			assertEquals("lap centred on the menu point", mx, (box[0] + box[2]) / 2, 4);
			assertEquals("lap centred on the menu point", my, (box[1] + box[3]) / 2, 4);
			assertEquals("a square lap", box[2] - box[0], box[3] - box[1], 4);
			assertTrue("at least 72 pixels a side", box[2] - box[0] >= 72);
			assertTrue("music", p.playing(9));
		}
	}

	@Test
	public void job03_soundItemCyclesTheLevelsAndRecord0KeepsIt() throws Exception {
		try (Phone p = Phone.start().toRing()) {
			int[] levels = { 0, 33, 66, 100 };
			// A new settings record holds level 2 (66), shown as ring item 8 + 2.
			assertEquals("new settings: level 66", 10, p.ring()[1]);
			p.choose(10);
			for (int turn = 0; turn < 5; turn++) {
				// Starting from level 2, the first choose already steps to 3, so index runs 3, 0,
				// 1, 2, 3 over the five turns.
				int index = (3 + turn) % 4;
				if (turn > 0)
					p.press(Phone.FIRE);
				assertEquals(8 + index, p.menuItem());
				assertEquals(levels[index], p.num("Sound.volume"));
				p.frames(3);
				if (index == 0)
					assertEquals("silent at level 0", Arrays.asList(), p.playing());
				else
					assertTrue("music at level " + levels[index], p.until(() -> p.playing(9), 10));
			}
			// Record 0 keeps the old level 2 until the ring is left.
			assertEquals("saved on leaving the ring", 2, p.setting(0));
			p.press(Phone.SOFT_RIGHT);
			assertTrue(p.until(() -> p.num("MainCanvas.currentGroup") == 0, 60));
			assertEquals(3, p.setting(0));
		}
	}

	@Test
	public void job04_helpAndAboutPagesAndBack() throws Exception {
		try (Phone p = Phone.start().toRing()) {
			// Each row: ring item, the menuState its page sets, and the menu.pak text entry it
			// shows.
			int[][] pages = { { 5, 1, 26 }, { 6, 2, 25 } };
			for (int[] page : pages) {
				p.choose(page[0]);
				assertTrue(p.until(() -> p.num("MainCanvas.menuState") == page[1] && p.settled(), 60));
				assertEquals(text(p, "/menu.pak", page[2]).replaceAll("\\s", ""), words(p, p.get("MainCanvas.infoLabel")));
				p.frames(5);
				assertEquals("the page stays", page[1], p.num("MainCanvas.menuState"));
				// The pixel at x 5, y 160 on the left edge is not black on a framed page.
				assertNotEquals("a framed page, not the title", 0, p.frame().getRGB(5, 160) & 0xFFFFFF);
				p.press(Phone.SOFT_RIGHT);
				assertTrue("back to the ring", p.until(() -> p.num("MainCanvas.menuState") == 0 && p.settled(), 80));
				assertEquals(1, p.num("MainCanvas.currentGroup"));
				assertEquals(page[0], p.menuItem());
			}
		}
	}

	@Test
	public void job05_moreGamesAsksTheHostToOpenTheAddress() throws Exception {
		try (Phone p = Phone.start().toRing()) {
			assertEquals(Arrays.asList(), p.requests);
			p.choose(17);
			assertTrue(p.until(() -> !p.requests.isEmpty(), 30));
			// Choosing item 17 sends exactly one request, menu.pak entry 27, while the title stays
			// on screen.
			assertEquals(Arrays.asList(text(p, "/menu.pak", 27)), p.requests);
			assertEquals("GameScreen", p.screenName());
		}
	}

	@Test
	public void job06_exitSavesRecord0AndEndsTheMidlet() throws Exception {
		try (Phone p = Phone.start().toRing()) {
			p.choose(10);
			// Item 10 moves the level from 2 to 3 (volume 100) in memory, while record 0 still
			// holds 2.
			assertEquals(100, p.num("Sound.volume"));
			assertEquals("not saved yet", 2, p.setting(0));
			p.choose(14);
			assertTrue("loop ends", p.until(() -> p.is("GameUtil.exitRequested"), 60));
			assertTrue("MIDlet destroyed", p.until(() -> {
				Object m = p.call("org.microemu.MIDletBridge.getCurrentMIDlet");
				return m == null || !m.getClass().getName().equals("GameMIDlet");
			}, 60));
			// No frame is counted for half a second after the MIDlet ends.
			long frames = p.counted();
			Thread.sleep(500);
			assertEquals("no more frames", frames, p.counted());
			assertEquals("record 0 saved on exit", 3, p.setting(0));
		}
	}
}

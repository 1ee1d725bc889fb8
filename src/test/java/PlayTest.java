import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * Jobs 11 to 15 and 17: playing acts and the boss act, pause and the in-game ring, game over,
 * the epilogue, hiding and showing. A slot saved later in the game is left in the record store
 * (Phone.seed) where reaching it by play would take many minutes; the rest is real play.
 */
public class PlayTest {
	static int[] ints(Phone p, Object sprite) {
		return (int[]) p.get(sprite, "ints");
	}

	static byte[] data(Phone p, Object sprite) {
		return (byte[]) p.get(sprite, "data");
	}

	static List<String> talk(Phone p, int entry) throws Exception {
		return Arrays.asList(TitleTest.text(p, "/talk.pak", entry).split("`"));
	}

	static List<String> dialog(Phone p, Object game) {
		return Arrays.asList((String[]) p.get(game, "dialogLines"));
	}

	/** Fire pages the dialog (types a line out, then confirms it) until the condition holds. */
	static boolean talkUntil(Phone p, BooleanSupplier done) {
		for (int i = 0; i < 80 && !done.getAsBoolean();)
			if (p.settled()) {
				p.press(Phone.FIRE);
				i++;
			} else
				p.frames(1);
		return done.getAsBoolean();
	}

	/** Continues the chosen slot (Continue on a slot in the middle of a stage). */
	static Object continueSlot(Phone p) {
		p.press(Phone.FIRE);
		assertEquals(1, p.num(p.screen(), "focus"));
		p.press(Phone.FIRE);
		assertTrue(p.reach("GameScreen2", 300));
		return p.screen();
	}

	/**
	 * Plays as a player would, a frame at a time, until done: fire starts the run and lands a
	 * respawn, jumps a wall the hero runs into and, when it attacks, jumps at an enemy or item close
	 * in front (a stomp) and spins in the air when one is close.
	 */
	static boolean play(Phone p, BooleanSupplier done, int frames) throws InterruptedException {
		return play(p, done, frames, true);
	}

	static boolean play(Phone p, BooleanSupplier done, int frames, boolean attack) throws InterruptedException {
		long end = p.counted() + frames, seen = -1;
		int lastX = Integer.MIN_VALUE;
		boolean held = false;
		while (!done.getAsBoolean()) {
			long f = p.counted();
			if (f > end)
				return false;
			if (f == seen) {
				Thread.sleep(2);
				continue;
			}
			seen = f;
			if (held) {
				p.up(Phone.FIRE);
				held = false;
				continue;
			}
			Object g = p.screen();
			if (!p.screenName().equals("GameScreen2") || p.num(g, "state") != 0 || p.is("GameUtil.paused")
					|| p.get("MainCanvas.menuItems") != null)
				continue;
			Object hero = p.get(g, "player");
			int move = ints(p, hero)[0], moves = ints(p, hero)[1], x = p.num(hero, "x"), y = p.num(hero, "y");
			int ahead = p.num(hero, "facing") == 0 ? 1 : -1;
			// States (ints[0]): 1 standing, 2 running; move 4096 (ints[1]): a respawn waits to land.
			// Move 4: a ride (lift) carries it; it jumps off once the ride stops.
			boolean jump = move == 1 || (moves & 4096) != 0 || (move == 2 || (moves & 4) != 0) && x == lastX;
			Object[] layers = (Object[]) p.get(p.get(g, "level"), "layers");
			for (int layer = 2; attack && layer <= 3; layer++)
				for (Object s : (Object[]) layers[layer]) {
					int dx = (p.num(s, "x") - x) * ahead, dy = p.num(s, "y") - y;
					jump |= move == 2 && dx > 0 && dx < 72 && dy > -80 && dy < 48
							|| (moves & 32) != 0 && Math.abs(dx) < 48 && Math.abs(dy) < 48; // in the air: the spin
				}
			lastX = x;
			if (jump) {
				p.down(Phone.FIRE);
				held = true;
			}
		}
		return true;
	}

	@Test
	public void job11_actZeroIntroRunHudCameraGoalPostThenActOneSaved() throws Exception {
		try (Phone p = Phone.start().toRing().toSlots()) {
			p.press(Phone.FIRE);
			assertTrue(p.reach("SelectScreen", 200));
			p.press(Phone.FIRE);
			assertTrue(p.reach("GameScreen2", 300));
			Object g = p.screen(), hero = p.get(g, "player"), view = p.get(g, "viewport");
			assertEquals(0, p.num("GameScreen2.stage"));
			assertEquals(0, p.num("GameScreen2.act"));
			assertEquals("intro dialog", 1, p.num(g, "state"));
			assertEquals(talk(p, 0), dialog(p, g));
			int x0 = p.num(hero, "x");
			assertTrue(talkUntil(p, () -> p.num(g, "state") == 0));
			p.frames(10);
			assertEquals("the hero waits for the key", x0, p.num(hero, "x"));
			assertTrue("HUD shown", p.until(() -> p.num(g, "hudState") == 0, 30));
			assertEquals(2, p.num(g, "lives"));
			int left = p.num(view, "left"), y0 = p.num(hero, "y");
			int[] top = { y0 };
			assertTrue("runs", play(p, () -> {
				top[0] = Math.min(top[0], p.num(hero, "y"));
				return p.num(hero, "x") > x0 + 300;
			}, 300));
			assertTrue("jumped", top[0] < y0 - 10);
			assertTrue("camera follows", p.num(view, "left") > left + 200);
			assertTrue("goal post ends the act", play(p, () -> p.num("GameScreen2.act") == 1, 900));
			assertTrue("act 1 turned", p.until(() -> p.num("GameScreen2.orientation") == 6 && p.settled(), 60));
			int score = p.num(g, "score");
			assertTrue("coins and stomps score", score > 0);
			assertEquals(1, p.slotByte(0, 1));
			assertEquals(score, p.slotInt(0, 0));
			assertEquals(p.num(g, "health"), p.slotByte(0, 4));
			int bar = ((Number) p.invoke(p.get(g, "hudFrame"), "width", 1)).intValue() * p.num(g, "health") / 6;
			assertTrue("health bar", p.until(() -> p.num(g, "healthBar") == bar, 40));
			// A shooting enemy aims by atan2: a level line is 0 or 180 degrees, not 1 or 181.
			assertEquals(0, p.call("FixedMath.atan2", 0, 64));
			assertEquals(180 * 64, p.call("FixedMath.atan2", 0, -64));
		}
	}

	@Test
	public void job12_bossActDialogStartKeyFightBeatenGoalItemNextStage() throws Exception {
		// A slot saved at the boss act (act 4) of stage 1.
		try (Phone p = Phone.start().seed(1, Phone.slot(0, 4, 0, 2, 6, 30)).toRing().toSlots()) {
			Object g = continueSlot(p);
			assertEquals(4, p.num("GameScreen2.act"));
			assertTrue("pre-fight dialog", play(p, () -> p.num(g, "state") == 1, 900));
			Object boss = p.get(g, "boss");
			assertNotNull(boss);
			assertEquals("the boss waits", 3, data(p, boss)[2]);
			assertEquals(talk(p, 1), dialog(p, g));
			assertTrue(talkUntil(p, () -> p.num(g, "state") == 2));
			p.frames(10);
			assertEquals("waits for the start key", 2, p.num(g, "state"));
			p.press(Phone.FIRE);
			assertEquals("the fight", 8, data(p, boss)[2]);
			assertTrue("boss bar", p.until(() -> TitleTest.near(p.frame().getRGB(24, 308), 0xFF0000), 30));
			assertTrue("boss beaten", play(p, () -> p.num(g, "state") == 1, 4000));
			assertTrue(data(p, boss)[0] <= 0);
			assertEquals(talk(p, 15), dialog(p, g));
			assertTrue(talkUntil(p, () -> p.num(g, "state") == 0));
			assertTrue("flies off", p.until(() -> p.get(g, "boss") == null, 300));
			assertTrue("goal item", play(p, () -> p.num(g, "state") == 1, 1500));
			assertEquals(talk(p, 2), dialog(p, g));
			assertTrue(talkUntil(p, () -> !p.screenName().equals("GameScreen2")));
			assertTrue(p.until(() -> p.screenName().equals("SelectScreen"), 100));
			assertEquals("best score kept", p.num(g, "score"), p.slotInt(0, 1));
			assertArrayEquals("stage 2 reached, between stages", new byte[] { 0, -1, 1 }, Arrays.copyOf(SlotTest.slotBytes(p, 0), 3));
			assertTrue("steps on to stage 2", p.until(() -> p.num(p.screen(), "selected") == 1, 200));
		}
	}

	@Test
	public void job13_pauseAndTheInGameRing() throws Exception {
		// A slot saved at act 2 of stage 1, played in a turned view.
		try (Phone p = Phone.start().seed(1, Phone.slot(0, 1, 0, 2, 6, 0)).toRing().toSlots()) {
			Object g = continueSlot(p), hero = p.get(g, "player");
			assertTrue(play(p, () -> p.num(hero, "x") > 160, 400));
			p.press(Phone.SOFT_RIGHT);
			assertTrue(p.is("GameUtil.paused"));
			int ticks = p.num("GameUtil.frameCount"), x = p.num(hero, "x");
			p.frames(10);
			assertEquals("paused", ticks, p.num("GameUtil.frameCount"));
			assertEquals(x, p.num(hero, "x"));
			p.press(Phone.SOFT_RIGHT);
			assertFalse(p.is("GameUtil.paused"));
			assertTrue("resumed", p.until(() -> p.num("GameUtil.frameCount") > ticks + 5, 20));
			p.press(Phone.SOFT_LEFT);
			assertTrue(p.until(() -> p.get("MainCanvas.menuItems") != null && p.num("MainCanvas.menuState") == 0, 60));
			assertArrayEquals(new byte[] { 1, 16, 4, 10, 5, 15 }, p.ring());
			int held = p.num("GameUtil.frameCount");
			p.frames(5);
			assertEquals("the world waits behind the ring", held, p.num("GameUtil.frameCount"));
			p.choose(1);
			assertNull(p.get("MainCanvas.menuItems"));
			assertTrue("back to play", p.until(() -> p.num("GameUtil.frameCount") > held + 5, 20));
			p.press(Phone.SOFT_LEFT);
			assertTrue(p.until(() -> p.num("MainCanvas.menuState") == 0, 60));
			p.choose(10);
			assertEquals(100, p.num("Sound.volume"));
			assertEquals(11, p.menuItem());
			p.choose(5);
			assertTrue("help", p.until(() -> p.num("MainCanvas.menuState") == 1 && p.settled(), 60));
			p.press(Phone.SOFT_RIGHT);
			assertTrue("ring again, menu state " + p.num("MainCanvas.menuState"),
					p.until(() -> p.num("MainCanvas.menuState") == 0 && p.settled(), 80));
			p.choose(16);
			assertTrue("act restarted", p.until(() -> {
				Object again = p.get(g, "player");
				return p.get("MainCanvas.menuItems") == null && p.settled() && again != null && again != hero && p.num(again, "x") < 100;
			}, 100));
			assertEquals(1, p.num("GameScreen2.act"));
			p.press(Phone.SOFT_LEFT);
			assertTrue(p.until(() -> p.num("MainCanvas.menuState") == 0, 60));
			p.choose(4);
			assertTrue("stage select", p.reach("SelectScreen", 200));
			p.press(Phone.FIRE);
			assertTrue(p.reach("GameScreen2", 300));
			p.press(Phone.SOFT_LEFT);
			assertTrue(p.until(() -> p.num("MainCanvas.menuState") == 0 && p.get("MainCanvas.menuItems") != null, 60));
			p.choose(15);
			assertTrue("title", p.reach("GameScreen", 200));
		}
	}

	@Test
	public void job14_lastLifeLostGameOverThenTheOfferDeclinedWhenUnpaidTakenWhenPaid() throws Exception {
		// A slot saved at act 2 of stage 1 with no life to spare and one health point left.
		try (Phone p = Phone.start().seed(1, Phone.slot(0, 1, 0, 0, 1, 12)).toRing().toSlots()) {
			Object g = continueSlot(p);
			assertTrue("runs into an enemy", play(p, () -> p.num(g, "state") == 3, 1200, false));
			assertEquals(0, p.num(g, "lives"));
			p.frames(5);
			assertEquals("game over waits for a key", 3, p.num(g, "state"));
			p.press(Phone.FIRE);
			assertEquals("the offer of 5 lives", 5, p.num(g, "state"));
			p.press(Phone.SOFT_LEFT);
			assertEquals("unpaid: declined", 7, p.num(g, "state"));
			String[] texts = (String[]) p.get(g, "promptTexts");
			assertTrue(TitleTest.words(p, p.get(g, "promptBox")).startsWith(texts[8].replaceAll("\\s", "")));
			assertEquals("no offer counted", 0, p.setting(4));
			assertEquals(0, p.num(g, "lives"));
			assertEquals(0, p.slotByte(0, 3));
			p.press(Phone.SOFT_RIGHT);
			assertTrue("back to the title", p.reach("GameScreen", 200));
			// The same slot again, the offer now paid: 5 lives, counted in record 0 and the slot.
			p.pay();
			p.openRing().toSlots();
			Object again = continueSlot(p);
			assertTrue(play(p, () -> p.num(again, "state") == 3, 1200, false));
			p.press(Phone.FIRE);
			p.press(Phone.SOFT_LEFT);
			assertEquals("paid", 6, p.num(again, "state"));
			assertEquals(5, p.num(again, "lives"));
			assertEquals(1, p.setting(4));
			assertEquals(5, p.slotByte(0, 3));
			p.press(Phone.SOFT_RIGHT);
			assertEquals("plays on", 0, p.num(again, "state"));
		}
	}

	@Test
	public void job15_goalItemOfTheLastStagePlaysTheEpilogueThenTheTitle() throws Exception {
		// A slot saved at the boss act of stage 5, all stages reached.
		try (Phone p = Phone.start().seed(1, Phone.slot(4, 4, 4, 5, 6, 0)).toRing().toSlots()) {
			Object g = continueSlot(p);
			assertTrue(play(p, () -> p.num(g, "state") == 1, 900));
			assertTrue(talkUntil(p, () -> p.num(g, "state") == 2));
			p.press(Phone.FIRE);
			// The last boss has 112 hit points and flies out of reach most of the time: a whole
			// fight takes many minutes (job 12 plays one through). Its last hit point is left; the
			// blow that beats it is played.
			data(p, p.get(g, "boss"))[0] = 1;
			assertTrue("boss beaten", play(p, () -> p.num(g, "state") == 1, 3000));
			assertTrue(Arrays.asList(talk(p, 15), talk(p, 16)).contains(dialog(p, g)));
			assertTrue(talkUntil(p, () -> p.num(g, "state") == 0));
			assertTrue("goal item", play(p, () -> p.num(g, "state") == 1 && p.is(g, "epilogue"), 2000));
			assertEquals(talk(p, 14), dialog(p, g));
			assertTrue(talkUntil(p, () -> p.num("GameScreen2.stage") == 0 && p.settled()));
			assertEquals("the epilogue replays stage 1, act 1", 0, p.num("GameScreen2.act"));
			assertEquals(talk(p, 18), dialog(p, g));
			assertEquals("all stages cleared", 5, SlotTest.slotBytes(p, 0)[2]);
			assertTrue(talkUntil(p, () -> !p.screenName().equals("GameScreen2")));
			assertTrue("title", p.reach("GameScreen", 200));
		}
	}

	@Test
	public void job17_hiddenOrPausedStopsSoundAndGameShownOrStartedResumes() throws Exception {
		try (Phone p = Phone.start().toRing()) {
			Object midlet = p.get("GameUtil.midlet");
			Object display = p.call("javax.microedition.lcdui.Display.getDisplay", midlet);
			Object other = p.type("javax.microedition.lcdui.Form").getConstructor(String.class).newInstance("call");
			assertTrue(p.playing(9));
			p.invoke(display, "setCurrent", other);
			assertTrue("hidden: music stops", p.until(() -> p.playing().isEmpty(), 30));
			p.frames(10);
			assertEquals("and stays off", Arrays.asList(), p.playing());
			assertTrue(p.is("GameUtil.paused"));
			p.invoke(display, "setCurrent", p.canvas());
			assertTrue("shown: music again", p.until(() -> p.playing(9), 30));
			Object host = p.call("org.microemu.MIDletBridge.getMIDletAccess", midlet);
			p.invoke(host, "pauseApp");
			assertTrue("paused: music stops", p.until(() -> p.playing().isEmpty(), 30));
			p.frames(10);
			assertEquals("and stays off", Arrays.asList(), p.playing());
			p.invoke(host, "startApp");
			assertTrue("started: music again", p.until(() -> p.playing(9), 30));
			// In play: hidden, the world stands still; shown, it waits for the right soft key.
			p.toSlots();
			p.press(Phone.FIRE);
			assertTrue(p.reach("SelectScreen", 200));
			p.press(Phone.FIRE);
			assertTrue(p.reach("GameScreen2", 300));
			Object g = p.screen();
			p.invoke(display, "setCurrent", other);
			assertTrue(p.until(() -> p.is("GameUtil.paused"), 30));
			int ticks = p.num("GameUtil.frameCount");
			p.frames(10);
			assertEquals(ticks, p.num("GameUtil.frameCount"));
			p.invoke(display, "setCurrent", p.canvas());
			p.frames(10);
			assertEquals(ticks, p.num("GameUtil.frameCount"));
			p.press(Phone.SOFT_RIGHT);
			assertTrue("resumed", p.until(() -> p.num("GameUtil.frameCount") > ticks + 5, 20));
			assertEquals(1, p.num(g, "state"));
		}
	}
}

/*
 * Drives the game in an emulated phone through the save slots, a new game, the continue and
 * stage-select paths, and a restart. It checks screen fields read by name and the bytes of the
 * record store. Each test starts a Phone, often seeds records first (record 0 holds the settings,
 * record 1 + n holds slot n), walks through the title ring to the slots screen, presses keys and
 * waits with until or reach for the game to catch up. The last test starts twice on one home
 * directory so the records carry over.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * Jobs 7 to 10 and 16: save slots, new game, a filled slot, the stage select, saved state.
 * Slots from later in the game are left in the record store (Phone.seed) as an earlier session
 * would have left them: reaching them by play takes many minutes.
 */
public class SlotTest {
	static int chosen(Phone p) {
		// Setting byte 2 is the chosen slot, the value p.setting(2) reads in job08; here it is
		// called by name on the game's MainCanvas while it runs.
		return ((Number) p.call("MainCanvas.getByte", 2)).intValue();
	}

	/** Stage, act, last stage reached, lives, health, coins of a slot's record. */
	static byte[] slotBytes(Phone p, int slot) {
		// Slot n lives in record 1 + n, so slot 1 reads record 2; bytes 28 to 33 hold six one-byte
		// values. A fresh slot reads {0, -1, 0, 2, 6, 0}: stage 0, act -1 for between acts, 2
		// lives, health 6.
		return Arrays.copyOfRange(p.record(1 + slot), 28, 34);
	}

	static String[][] options(Phone p) {
		// One row per slot, null for an empty slot; a filled row pairs captions from the screen's
		// texts with values.
		return (String[][]) p.get(p.screen(), "options");
	}

	@Test
	public void job07_slotsShowSummariesOrEmptyUpDownChooseZeroClearsBackReturns() throws Exception {
		// Record 2 (slot 1) is seeded with stage 2, act 1, reached 2, lives 4; the summary below
		// shows stage 3 －2 and 5 lives, each one above the stored byte, and reached as stored.
		try (Phone p = Phone.start().seed(2, Phone.slot(2, 1, 2, 4, 6, 345)).toRing().toSlots()) {
			String[] texts = (String[]) p.get(p.screen(), "texts");
			// Rows 0 and 2 stay null because only record 2 was seeded.
			assertNull(options(p)[0]);
			assertNull(options(p)[2]);
			assertArrayEquals(new String[] { "", texts[4] + ":3 \uff0d2", "", texts[5] + ":5", texts[6] + ":0", texts[7] + ":2" },
					options(p)[1]);
			// DOWN wraps from slot 2 back to 0, so three presses walk 1, 2, 0; two UP presses from
			// 0 wrap through 2 to 1.
			assertEquals(0, chosen(p));
			for (int slot : new int[] { 1, 2, 0 }) {
				p.press(Phone.DOWN);
				assertEquals(slot, chosen(p));
			}
			p.press(Phone.UP, 2);
			assertEquals(1, chosen(p));
			// The '0' key clears the chosen slot: its row goes null, its six bytes become zero and
			// slotInt(1, 0) reads 0.
			p.press('0');
			assertNull("slot cleared", options(p)[1]);
			assertArrayEquals(new byte[6], slotBytes(p, 1));
			assertEquals(0, p.slotInt(1, 0));
			p.press(Phone.SOFT_RIGHT);
			// The right soft key leaves the slots; mode 0 of the screen marks the way back.
			assertTrue(p.until(() -> p.num(p.screen(), "mode") == 0, 30));
		}
	}

	@Test
	public void job08_newGameOnAnEmptySlotOpensTheStageSelectOrFirstTheHelpPage() throws Exception {
		// With nothing seeded, every slot is empty and no offer has been taken, so Fire on slot 0
		// opens the stage select directly.
		try (Phone p = Phone.start().toRing().toSlots()) {
			p.press(Phone.FIRE);
			assertTrue(p.reach("SelectScreen", 200));
			assertEquals("chosen slot kept", 0, p.setting(2));
			assertArrayEquals("stage 0, between acts, 2 lives, full health", new byte[] { 0, -1, 0, 2, 6, 0 }, slotBytes(p, 0));
			assertEquals(0, p.slotInt(0, 0));
		}
		// Record 0 after one extra-lives offer was taken (slot 1 chosen): that takes a lost game.
		try (Phone p = Phone.start().seed(0, Phone.settings(1, 2, 1, 1)).toRing().toSlots()) {
			assertEquals(1, chosen(p));
			p.press(Phone.FIRE);
			// With one offer taken, the new game first shows a help page (mode 2). Its text joins
			// texts 10 to 13 with the count 1 and 8 lives, one above the 7 stored in the slot
			// below.
			assertTrue("help page", p.until(() -> p.num(p.screen(), "mode") == 2, 30));
			String[] texts = (String[]) p.get(p.screen(), "texts");
			assertEquals((texts[10] + 1 + texts[11] + texts[12] + 8 + texts[13]).replaceAll("\\s", ""),
					TitleTest.words(p, p.get(p.screen(), "hud")));
			// Ten frames on, the help page still belongs to GameScreen; only Fire moves on to the
			// stage select.
			p.frames(10);
			assertEquals("GameScreen", p.screenName());
			p.press(Phone.FIRE);
			assertTrue(p.reach("SelectScreen", 200));
			assertArrayEquals("5 lives more", new byte[] { 0, -1, 0, 7, 6, 0 }, slotBytes(p, 1));
		}
	}

	@Test
	public void job09_filledSlotOffersContinueOrStageSelectBetweenStagesGoesStraightOn() throws Exception {
		// Slot 0 in the middle of stage 2 (act 3), slot 1 between stages with stage 3 reached.
		try (Phone p = Phone.start().seed(1, Phone.slot(1, 3, 1, 2, 6, 50)).seed(2, Phone.slot(2, -1, 2, 2, 6, 0)).toRing()
				.toSlots()) {
			assertNotNull(options(p)[0]);
			assertNotNull(options(p)[1]);
			// Slot 1 is between stages (act -1), so Fire skips the continue choice.
			p.press(Phone.DOWN);
			p.press(Phone.FIRE);
			assertTrue("between stages: straight to the stage select", p.reach("SelectScreen", 200));
			// The select opens on the slot's own stage, 2 here.
			assertEquals(2, p.num(p.screen(), "selected"));
			p.press(Phone.SOFT_RIGHT);
			assertTrue(p.reach("GameScreen", 200));
			p.openRing().toSlots();
			// Slot 0 is mid-stage (act 3), so Fire opens a choice with focus 1 on Continue; DOWN
			// moves to focus 2, Stage select.
			p.press(Phone.UP);
			p.press(Phone.FIRE);
			assertEquals("Continue or Stage select", 1, p.num(p.screen(), "focus"));
			p.press(Phone.DOWN);
			assertEquals(2, p.num(p.screen(), "focus"));
			p.press(Phone.FIRE);
			assertTrue("Stage select", p.reach("SelectScreen", 200));
			// The select opens on stage 1, slot 0's stage.
			assertEquals(1, p.num(p.screen(), "selected"));
			p.press(Phone.SOFT_RIGHT);
			assertTrue(p.reach("GameScreen", 200));
			p.openRing().toSlots();
			assertEquals(0, chosen(p));
			// The first Fire opens the choice, the second takes Continue.
			p.press(Phone.FIRE);
			p.press(Phone.FIRE);
			assertTrue("Continue", p.reach("GameScreen2", 300));
			assertEquals(1, p.num("GameScreen2.stage"));
			assertEquals(3, p.num("GameScreen2.act"));
			assertEquals("act 3 is turned", 5, p.num("GameScreen2.orientation"));
			// The 50 coins seeded in the slot come back as the score.
			assertEquals(50, p.num(p.screen(), "score"));
		}
	}

	@Test
	public void job10_stageSelectTurnsWithinTheStagesReachedAndStartsActZero() throws Exception {
		// Stages 1 to 3 reached, a best score of 1234 on stage 2.
		try (Phone p = Phone.start().seed(1, Phone.slot(0, -1, 2, 2, 6, 0, 0, 1234)).toRing().toSlots()) {
			p.press(Phone.FIRE);
			assertTrue(p.reach("SelectScreen", 200));
			Object select = p.screen();
			assertEquals(0, p.num(select, "selected"));
			// Waits until any group of the select's effects holds at least one sprite.
			assertTrue("sparkles", p.until(() -> {
				for (Object[] group : (Object[][]) p.get(select, "effects"))
					if (group.length > 0)
						return true;
				return false;
			}, 30));
			// LEFT from stage 0 does not wrap to stage 4, which is beyond stage 2, the last
			// reached.
			p.press(Phone.LEFT);
			assertEquals("stage 5 not reached", 0, p.num(select, "selected"));
			// RIGHT stops at 2, the last stage reached, so the second RIGHT to 2 leaves it there.
			// Each key waits for the scroll to finish before the next.
			for (int[] move : new int[][] { { Phone.RIGHT, 1 }, { Phone.RIGHT, 2 }, { Phone.RIGHT, 2 }, { Phone.LEFT, 1 } }) {
				p.press(move[0]);
				assertEquals(move[1], p.num(select, "selected"));
				assertTrue(p.until(() -> p.num(select, "scrollRemaining") == 0, 40));
			}
			// The eighth seeded value, 1234, is read back as stage 2's best score through
			// getSecondIntValue.
			assertEquals("best score of stage 2", 1234, ((Number) p.call("MainCanvas.getSecondIntValue", 2)).intValue());
			p.press(Phone.SOFT_RIGHT);
			assertTrue("back to the title", p.reach("GameScreen", 200));
			p.openRing().toSlots();
			p.press(Phone.FIRE);
			assertTrue(p.reach("SelectScreen", 200));
			p.press(Phone.RIGHT);
			assertTrue(p.until(() -> p.num(p.screen(), "scrollRemaining") == 0, 40));
			p.press(Phone.FIRE);
			assertTrue(p.reach("GameScreen2", 300));
			assertEquals(1, p.num("GameScreen2.stage"));
			assertEquals(0, p.num("GameScreen2.act"));
			// Starting stage 1 from the select writes stage 1 and act 0, and keeps reached, lives
			// and health as seeded.
			assertArrayEquals(new byte[] { 1, 0, 2, 2, 6, 0 }, slotBytes(p, 0));
		}
	}

	@Test
	public void job16_settingsAndSlotsSurviveARestart() throws Exception {
		// One home directory serves both starts, so the second sees what the first saved.
		File home = Files.createTempDirectory("phone").toFile();
		byte[][] saved = new byte[4][];
		// Record 0 of a phone that started the game 4 times and took one offer; slot 2 in stage 2.
		try (Phone p = Phone.start(home).seed(0, Phone.settings(4, 2, 0, 1)).seed(3, Phone.slot(1, 2, 1, 3, 5, 77, 40))) {
			// Item 10 steps the sound level from the seeded 2 to 3.
			p.toRing().choose(10);
			p.toSlots();
			// Slot 1 is empty and one offer was taken, so the first Fire opens the help page and
			// the second goes to the select.
			p.press(Phone.DOWN);
			p.press(Phone.FIRE);
			p.press(Phone.FIRE);
			assertTrue(p.reach("SelectScreen", 300));
			p.press(Phone.SOFT_RIGHT);
			assertTrue(p.reach("GameScreen", 200));
			// Item 14 exits the game, as in job06.
			p.openRing().choose(14);
			// Waits until the emulator's current MIDlet is no longer the one the game holds, so
			// the saves on exit are done.
			assertTrue(p.until(() -> p.call("org.microemu.MIDletBridge.getCurrentMIDlet") != p.get("GameUtil.midlet"), 60));
			for (int i = 0; i < 4; i++)
				saved[i] = p.record(i);
		}
		// Record 0 begins with the launch count: 4 seeded plus this start makes 5.
		assertEquals(5, saved[0].length > 0 ? java.nio.ByteBuffer.wrap(saved[0]).getInt() : -1);
		try (Phone p = Phone.start(home).toTitle()) {
			// The second start raises it to 6.
			assertEquals("launch count", 6, p.settingInt(0));
			byte[] settings = p.record(0);
			// Everything after the count is unchanged across the restart.
			assertArrayEquals(Arrays.copyOfRange(saved[0], 4, saved[0].length), Arrays.copyOfRange(settings, 4, settings.length));
			assertEquals("sound level", 3, p.setting(0));
			assertEquals("chosen slot", 1, p.setting(2));
			assertEquals("offers taken", 1, p.setting(4));
			// Level 3 maps to volume 100.
			assertEquals(100, p.num("Sound.volume"));
			for (int i = 1; i < 4; i++)
				assertArrayEquals("slot " + (i - 1), saved[i], p.record(i));
			// Slot 1 keeps the new game written with one offer taken: 2 + 5 = 7 lives.
			assertArrayEquals(new byte[] { 0, -1, 0, 7, 6, 0 }, slotBytes(p, 1));
			// Slot 2's seeded record still shows a summary.
			assertNotNull(options(p)[2]);
		} finally {
			Phone.delete(home);
		}
	}
}

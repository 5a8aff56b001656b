/*
 * Drives the main menu's options, help, about, high-score and exit screens through GameRunner and
 * checks game fields after each step. The game is started once for the class, and NAME_ASCENDING
 * runs the methods in letter order, so each test must leave the game on screen 6, where the next
 * one begins; the exit test comes last because afterwards Genetix.running is false.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The menu jobs reachable from the main menu, each from and back to it.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

	@BeforeClass
	public static void start() throws Exception {
		GameRunner.startToMainMenu();
	}

	/**
	 * Reads a boolean field of whatever object the game holds in soundPlayer, looked up by
	 * reflection on its runtime class, so the test needs no compile-time type for it.
	 */
	private static boolean soundPlayer(String field) throws Exception {
		Object player = GameRunner.get("soundPlayer");
		return GameRunner.field(player.getClass(), field).getBoolean(player);
	}

	@Test
	public void a_optionsToggleSoundControlsAndHints() throws Exception {
		GameRunner.choose(1);
		GameRunner.waitScreen(8);
		// Sound starts off here, so the first choice 0 turns it on and the second turns it off
		// again, and musicOn and effectsOn both follow that one switch.
		assertEquals(0, GameRunner.getInt("soundOn"));
		GameRunner.choose(0);
		assertEquals(1, GameRunner.getInt("soundOn"));
		assertTrue(soundPlayer("musicOn") && soundPlayer("effectsOn"));
		GameRunner.choose(0);
		assertFalse(soundPlayer("musicOn") || soundPlayer("effectsOn"));
		GameRunner.choose(1);
		assertEquals(1, GameRunner.getInt("keyControls"));
		GameRunner.choose(2);
		assertEquals(0, GameRunner.getInt("hintsOn"));
		// the demo's options have no RESET DATA: down from HINTS wraps to SOUND
		GameRunner.press(GameRunner.DOWN);
		// Entry 8 of menuSelection, the same number as the options screen, is the cursor checked
		// here: from HINTS at 2, DOWN must land on 0.
		assertEquals(0, ((int[]) GameRunner.get("menuSelection"))[8]);
		GameRunner.press(GameRunner.SOFT_RIGHT);
		GameRunner.waitScreen(6);
	}

	@Test
	public void b_helpOpensEachPageAndScrolls() throws Exception {
		GameRunner.choose(2);
		GameRunner.waitScreen(5);
		// Screen each help topic opens, by topic index; only topic 0 is scrolled, and holding DOWN
		// for 400 ms must drive textScroll below 0.
		int[] pages = { 14, 16, 15, 17, 44 };
		for (int topic = 0; topic < pages.length; topic++) {
			GameRunner.choose(topic);
			GameRunner.waitScreen(pages[topic]);
			if (topic == 0) {
				GameRunner.hold(GameRunner.DOWN, 400);
				assertTrue(GameRunner.getInt("textScroll") < 0);
			}
			GameRunner.press(GameRunner.SOFT_RIGHT);
			GameRunner.waitScreen(5);
		}
		GameRunner.press(GameRunner.SOFT_RIGHT);
		GameRunner.waitScreen(6);
	}

	@Test
	public void c_aboutShowsTheVersion() throws Exception {
		GameRunner.choose(3);
		GameRunner.waitScreen(13);
		assertEquals("1.0.0", GameRunner.get("versionText"));
		GameRunner.press(GameRunner.SOFT_RIGHT);
		GameRunner.waitScreen(6);
	}

	@Test
	public void d_highScoresShowTheTable() throws Exception {
		GameRunner.choose(4);
		GameRunner.waitScreen(3);
		// The names are a static array on FrameTable, read through classField rather than from the
		// game instance.
		assertEquals("HELIX", ((String[]) GameRunner.classField("FrameTable",
				"highScoreNames"))[0]);
		GameRunner.press(GameRunner.SOFT_RIGHT);
		GameRunner.waitScreen(6);
	}

	@Test
	public void e_exitAsksFirstThenEnds() throws Exception {
		// The exit question is screen 23 both from SOFT_RIGHT and from main-menu choice 6; choice
		// 0 returns to screen 6 and choice 1 goes on towards the end.
		GameRunner.press(GameRunner.SOFT_RIGHT);
		GameRunner.waitScreen(23);
		GameRunner.choose(0);
		GameRunner.waitScreen(6);
		GameRunner.choose(6);
		GameRunner.waitScreen(23);
		GameRunner.choose(1);
		// the demo asks to buy the full game before it closes
		GameRunner.waitScreen(38);
		GameRunner.press(GameRunner.SOFT_RIGHT);
		GameRunner.waitScreen(20);
		// Waits for the game to stop before checking the running flag, which would still be set
		// while the closing screens run.
		GameRunner.waitEnded();
		assertFalse((Boolean) GameRunner.classField("Genetix", "running"));
	}
}

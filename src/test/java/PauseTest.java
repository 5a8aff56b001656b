/*
 * Exercises the pause menu, screen 4, from a running level and from the body map, screen 9, in the
 * full game with hints switched off first. Methods run in name order on one shared game, so the
 * level test must end back on main-menu screen 6 before the map test forces its own state through
 * fields and setScreen.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Behind the licence check: the pause menu in a level and on the body map.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

	@BeforeClass
	public static void start() throws Exception {
		GameRunner.startFull();
		GameRunner.startToMainMenu();
		GameRunner.set("hintsOn", 0);
	}

	@Test
	public void a_pauseInALevel() throws Exception {
		GameRunner.toLevel(0, 1, 0);
		GameRunner.press(GameRunner.SOFT_RIGHT);
		GameRunner.waitScreen(4);
		// Choice 0 leaves the pause menu for screen 2, the level, and SOFT_RIGHT pauses it again.
		GameRunner.choose(0);
		GameRunner.waitScreen(2);
		GameRunner.press(GameRunner.SOFT_RIGHT);
		GameRunner.waitScreen(4);
		// Choices 1 and 3 toggle sound and hints without leaving screen 4; hints were set to 0 in
		// start, so reading 1 proves the toggle.
		GameRunner.choose(1);
		assertEquals(1, GameRunner.getInt("soundOn"));
		GameRunner.choose(3);
		assertEquals(1, GameRunner.getInt("hintsOn"));
		GameRunner.choose(2);
		GameRunner.waitScreen(5);
		GameRunner.press(GameRunner.SOFT_RIGHT);
		GameRunner.waitScreen(4);
		// QUIT asks first: NO stays paused, YES ends the game
		GameRunner.choose(4);
		GameRunner.waitScreen(10);
		GameRunner.choose(0);
		GameRunner.waitScreen(4);
		GameRunner.choose(4);
		GameRunner.waitScreen(10);
		GameRunner.choose(1);
		GameRunner.waitScreen(6);
	}

	@Test
	public void b_pauseOnTheBodyMapSaves() throws Exception {
		// a level won that ends the brain: the save screen, then the map
		GameRunner.set("levelDone", true);
		GameRunner.set("organIndex", 1);
		GameRunner.set("regionSlot", 1);
		GameRunner.set("stageIndex", 0);
		// Calling setScreen with these fields set lands on save screen 22 without playing a level;
		// choice 0 there goes on to the map unsaved.
		GameRunner.call("setScreen", 22);
		GameRunner.waitScreen(22);
		GameRunner.choose(0);
		GameRunner.waitScreen(9);
		GameRunner.press(GameRunner.SOFT_RIGHT);
		GameRunner.waitScreen(4);
		// On the map, pause choice 4 leads back to save screen 22, where choice 1 saves, and QUIT
		// sits at choice 5 instead.
		GameRunner.choose(4);
		GameRunner.waitScreen(22);
		GameRunner.choose(1);
		assertEquals(1, GameRunner.getInt("gameSaved"));
		GameRunner.press(GameRunner.CENTRE);
		GameRunner.waitScreen(9);
		GameRunner.press(GameRunner.SOFT_RIGHT);
		GameRunner.waitScreen(4);
		GameRunner.choose(5);
		GameRunner.waitScreen(10);
		GameRunner.choose(1);
		GameRunner.waitScreen(6);
	}
}

/*
 * Walks a new game from the main menu through the story popups, the body map and the first level's
 * banner, then checks that the chain moves. Each step presses keys and waits on a screen number or
 * reads game fields through GameRunner.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

// New game: the story's pages with their heads, SKIP, the body map with its
// reveal, START, and the level's banner before the chain advances.
public class StoryTest {

	@Test
	public void newGameTellsTheStoryShowsTheMapAndStartsTheLevel()
			throws Exception {
		GameRunner.startToMainMenu();
		GameRunner.choose(0);
		GameRunner.waitScreen(12);
		GameRunner.choose(0);
		GameRunner.waitScreen(37);
		// The story opens with popup 9 and head 3; CENTRE turns to popup 10 and head 2, and
		// SOFT_RIGHT skips to map screen 9.
		assertEquals(9, GameRunner.getInt("popupKind"));
		assertEquals(3, GameRunner.getInt("headIndex"));
		GameRunner.press(GameRunner.CENTRE);
		assertEquals(10, GameRunner.getInt("popupKind"));
		assertEquals(2, GameRunner.getInt("headIndex"));
		GameRunner.press(GameRunner.SOFT_RIGHT);
		GameRunner.waitScreen(9);
		GameRunner.sleep(1500);
		assertTrue(GameRunner.getInt("revealLine") >= 196);
		assertEquals(0, GameRunner.getInt("organIndex"));
		GameRunner.press(GameRunner.CENTRE);
		GameRunner.waitScreen(2);
		// the brain's story popup comes first
		assertEquals(18, GameRunner.getInt("popupKind"));
		GameRunner.sleep(300);
		GameRunner.press(GameRunner.CENTRE);
		Vector<Object> banner = new Vector<Object>();
		// Polls up to 300 times at 20 ms, about 6 s, until bannerKind is 0, keeping each distinct
		// statusText once so the order of the three texts is checked.
		for (int i = 0; i < 300 && GameRunner.getInt("bannerKind") != 0; i++) {
			Object text = GameRunner.get("statusText");
			if (!banner.contains(text))
				banner.add(text);
			GameRunner.sleep(20);
		}
		assertEquals("[BRAIN, LEVEL 1, GO!]", banner.toString());
		// The head cell's position rising over a second shows the chain advancing after the
		// banner.
		int before = ((int[][]) GameRunner.get("cellPos"))[0][0];
		GameRunner.sleep(1000);
		assertTrue(((int[][]) GameRunner.get("cellPos"))[0][0] > before);
	}
}

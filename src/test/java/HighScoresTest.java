/*
 * Starts the full game once, then in name order forces a finished game through the tally into name
 * entry, and after that resets the data. Test b relies on the CAB entry that test a stored at
 * index 1. The table's names and scores are read from FrameTable's static arrays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Behind the licence check: a score that makes the table opens the name
// entry; RESET DATA brings the default table back.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HighScoresTest {

	@BeforeClass
	public static void start() throws Exception {
		GameRunner.startFull();
		GameRunner.startToMainMenu();
	}

	private static String[] names() throws Exception {
		return (String[]) GameRunner.classField("FrameTable", "highScoreNames");
	}

	@Test
	public void a_nameEntryRefusesAnEmptyNameThenStoresTheScore()
			throws Exception {
		// a game that ended with no lives left and a score for the table
		((int[]) GameRunner.get("scores"))[4] = 16500;
		// Lives below zero, together with a zeroed tallyTime and tallyStep, make setScreen(7)
		// begin a fresh tally for a finished game. After NEXT, the table's name entry (screen 21)
		// follows.
		GameRunner.set("lives", -1);
		GameRunner.set("tallyTime", 0L);
		GameRunner.set("tallyStep", 0);
		GameRunner.call("setScreen", 7);
		GameRunner.finishTally();
		GameRunner.waitScreen(21);
		// Confirming with no letters sets nameErrorTime instead of storing anything. The test then
		// waits 2.1 s before it types.
		GameRunner.press(GameRunner.SOFT_RIGHT);
		assertTrue((Long) GameRunner.get("nameErrorTime") > 0);
		GameRunner.sleep(2100);
		// C, A, then a letter taken back with #, then B
		GameRunner.press(GameRunner.RIGHT, 2);
		GameRunner.press(GameRunner.CENTRE);
		GameRunner.press(GameRunner.LEFT, 2);
		GameRunner.press(GameRunner.CENTRE);
		GameRunner.press(GameRunner.LEFT, 14);
		GameRunner.press(GameRunner.CENTRE);
		GameRunner.press(35);
		GameRunner.press(GameRunner.RIGHT, 15);
		GameRunner.press(GameRunner.CENTRE);
		GameRunner.press(GameRunner.SOFT_RIGHT);
		GameRunner.waitScreen(3, 4000);
		// 16500 lands at index 1, and GENE, the default entry at that index, moves down to index
		// 2. The name is trimmed because it may be padded.
		assertEquals(1, GameRunner.getInt("highlightRank"));
		assertEquals("CAB", names()[1].trim());
		assertEquals(16500, ((int[]) GameRunner.classField("FrameTable",
				"highScores"))[1]);
		assertEquals("GENE", names()[2]);
		GameRunner.press(GameRunner.CENTRE);
		GameRunner.waitScreen(6);
	}

	@Test
	public void b_resetDataAsksThenRestoresTheDefaults() throws Exception {
		// Main menu item 1 opens screen 8, and its item 3 asks on screen 41. The right soft key
		// declines, so CAB is still there afterwards.
		GameRunner.choose(1);
		GameRunner.waitScreen(8);
		GameRunner.choose(3);
		GameRunner.waitScreen(41);
		GameRunner.press(GameRunner.SOFT_RIGHT);
		GameRunner.waitScreen(8);
		assertEquals("CAB", names()[1].trim());
		((int[]) GameRunner.get("organsDone"))[0] = 1;
		GameRunner.set("organsUnlocked", 1);
		GameRunner.choose(3);
		GameRunner.waitScreen(41);
		GameRunner.press(GameRunner.CENTRE);
		GameRunner.waitScreen(8);
		assertEquals("GENE", names()[1]);
		assertEquals(0, ((int[]) GameRunner.get("organsDone"))[0]);
		assertEquals(0, GameRunner.getInt("organsUnlocked"));
	}
}

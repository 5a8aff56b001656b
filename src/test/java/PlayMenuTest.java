import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Behind the licence check, the play menu: CONTINUE and FREE PLAY with no
// saved game give their notices; with one, CONTINUE resumes it and FREE PLAY
// lists the organs done, scrolls and plays one.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayMenuTest {

	@BeforeClass
	public static void start() throws Exception {
		GameRunner.startFull();
		GameRunner.startToMainMenu();
		GameRunner.set("hintsOn", 0);
	}

	@Test
	public void a_withNoSavedGameBothGiveANotice() throws Exception {
		GameRunner.choose(0);
		GameRunner.waitScreen(12);
		GameRunner.choose(1);
		// noticeTime is a deadline still ahead. The 2100 ms sleeps wait it out before the next
		// choice.
		assertTrue((Long) GameRunner.get("noticeTime") > System.currentTimeMillis());
		// CONTINUE gives notice kind 0, and FREE PLAY below gives kind 1. Neither leaves screen
		// 12.
		assertEquals(0, GameRunner.getInt("noticeKind"));
		GameRunner.sleep(2100);
		GameRunner.choose(2);
		assertEquals(1, GameRunner.getInt("noticeKind"));
		GameRunner.sleep(2100);
		assertEquals(12, GameRunner.screen());
	}

	@Test
	public void b_continueResumesTheSavedGame() throws Exception {
		// a game saved on the way to the abdomen, seven organs done
		int[] done = (int[]) GameRunner.get("organsDone");
		// Organs 0 to 6 done, with organ 7 next in region 2, slot 0.
		for (int organ = 0; organ < 7; organ++)
			done[organ] = 1;
		GameRunner.set("bodyRegion", 2);
		GameRunner.set("regionSlot", 0);
		GameRunner.set("organIndex", 7);
		GameRunner.set("stageIndex", 0);
		GameRunner.call("setScreen", 22);
		GameRunner.waitScreen(22);
		// SAVE, then CENTRE on to the map.
		GameRunner.choose(1);
		GameRunner.press(GameRunner.CENTRE);
		GameRunner.waitScreen(9);
		GameRunner.press(GameRunner.SOFT_RIGHT);
		GameRunner.waitScreen(12);
		// Both are cleared here, so the values checked after CONTINUE can only come from the save.
		GameRunner.set("organIndex", 0);
		GameRunner.set("bodyRegion", 0);
		GameRunner.choose(1);
		GameRunner.waitScreen(9);
		assertEquals(7, GameRunner.getInt("organIndex"));
		assertEquals(2, GameRunner.getInt("bodyRegion"));
		assertTrue((Boolean) GameRunner.get("resumeFromMap"));
	}

	@Test
	public void c_freePlayListsTheOrgansDoneAndPlaysOne() throws Exception {
		GameRunner.press(GameRunner.SOFT_RIGHT);
		GameRunner.waitScreen(4);
		// From the map's pause menu, QUIT is item 5.
		GameRunner.choose(5);
		GameRunner.waitScreen(10);
		GameRunner.choose(1);
		GameRunner.waitScreen(6);
		GameRunner.choose(0);
		GameRunner.waitScreen(12);
		GameRunner.choose(2);
		GameRunner.waitScreen(39);
		// Matches the seven organs marked done.
		assertEquals(7, GameRunner.getInt("organsUnlocked"));
		// up from the first of six shown scrolls to the seventh, the liver
		GameRunner.press(GameRunner.UP);
		// The list shows six organs. UP from the first moves the offset to 1, and the chosen organ
		// is index 6.
		assertEquals(1, GameRunner.getInt("listOffset"));
		GameRunner.press(GameRunner.CENTRE);
		GameRunner.waitScreen(9);
		assertEquals(6, GameRunner.getInt("organIndex"));
		assertTrue((Boolean) GameRunner.get("freePlay"));
		GameRunner.press(GameRunner.CENTRE);
		GameRunner.waitScreen(2);
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Behind the licence check: the tally after a level, then the save screen and
// where the game goes on: the next stage, the next organ, the next region,
// and the end of the game after organ 13.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TallyAndSaveTest {

	@BeforeClass
	public static void start() throws Exception {
		GameRunner.startFull();
		GameRunner.startToMainMenu();
		GameRunner.set("hintsOn", 0);
	}

	// a level won: its organ and stage, the lives left and a bonus
	static void tally(int region, int slot, int stage, int lives, int bonus)
			throws Exception {
		GameRunner.set("bodyRegion", region);
		GameRunner.set("regionSlot", slot);
		// Taking the organ from regionOrgans keeps region, slot and organ consistent.
		GameRunner.set("organIndex", ((int[][]) GameRunner.classField(
				"FrameTable", "regionOrgans"))[region][slot]);
		GameRunner.set("stageIndex", stage);
		GameRunner.set("lives", lives);
		((int[]) GameRunner.get("scores"))[3] = bonus;
		// A zero time and step restart the tally from its first row.
		GameRunner.set("tallyTime", 0L);
		GameRunner.set("tallyStep", 0);
		GameRunner.call("setScreen", 7);
	}

	static int total() throws Exception {
		return ((int[]) GameRunner.get("scores"))[4];
	}

	@Test
	public void a_tallyCountsTheBonusGivesALifeAndSavesTheNextStage()
			throws Exception {
		tally(0, 0, 0, 1, 4000);
		((int[]) GameRunner.get("bonusScores"))[0] = 1500;
		GameRunner.sleep(1600);
		int rows = GameRunner.getInt("tallyStep");
		// After 1.6 s the tally is part way: between 1 and 5 rows counted.
		assertTrue(rows >= 1 && rows < 6);
		// One life became two, so the tally awarded a life.
		assertEquals(2, GameRunner.getInt("lives"));
		GameRunner.finishTally();
		assertEquals(5500, total());
		GameRunner.waitScreen(22);
		// Stage 0 was won, so the save screen holds stage 1.
		assertEquals(1, GameRunner.getInt("stageIndex"));
		GameRunner.choose(1);
		assertEquals(1, GameRunner.getInt("gameSaved"));
		assertTrue((Long) GameRunner.get("savedTime") > 0);
		GameRunner.press(GameRunner.CENTRE);
		GameRunner.waitScreen(2);
	}

	@Test
	public void b_anOrganDoneLeadsToTheNextOrgansMap() throws Exception {
		tally(0, 0, 1, 1, 0);
		GameRunner.finishTally();
		GameRunner.waitScreen(22);
		assertEquals(1, GameRunner.getInt("organIndex"));
		assertEquals(1, ((int[]) GameRunner.get("organsDone"))[0]);
		// a saved game exists: SAVE asks first; CONTINUE goes on unsaved
		GameRunner.choose(1);
		assertTrue((Boolean) GameRunner.get("confirmOverwrite"));
		GameRunner.choose(0);
		GameRunner.waitScreen(9);
	}

	@Test
	public void c_aRegionDoneLeadsToTheNextRegion() throws Exception {
		// Slot 3 is the last of region 0, so the game goes on in region 1 at organ 4.
		tally(0, 3, 1, 1, 0);
		GameRunner.finishTally();
		GameRunner.waitScreen(22);
		assertEquals(1, GameRunner.getInt("bodyRegion"));
		assertEquals(4, GameRunner.getInt("organIndex"));
		// The first SAVE asks about the existing save, and the second choice overwrites it.
		GameRunner.choose(1);
		GameRunner.choose(1);
		assertTrue((Long) GameRunner.get("savedTime") > 0);
		GameRunner.press(GameRunner.CENTRE);
		GameRunner.waitScreen(9);
	}

	@Test
	public void d_theLastStageOfOrgan13EndsTheGameWithTheLivesBonus()
			throws Exception {
		int before = total();
		tally(3, 2, 1, 1, 0);
		GameRunner.finishTally();
		// The lives bonus is 2500 per life. Two lives give 5000.
		assertEquals(before + 2500 * 2, total());
		GameRunner.waitScreen(21);
		assertEquals(14, GameRunner.getInt("organsUnlocked"));
	}
}

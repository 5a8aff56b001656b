import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// A level of the eyes (lv3): riding the chain, swapping, matches and what
// they score, the floating bonus, fast forward and the hints.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelPlayTest {

	@BeforeClass
	public static void start() throws Exception {
		GameRunner.startFull();
		GameRunner.startToMainMenu();
		GameRunner.set("hintsOn", 0);
		GameRunner.toLevel(0, 1, 0);
		GameRunner.waitFor("the end of the banner", new GameRunner.Condition() {
			public boolean holds() throws Exception {
				return GameRunner.getInt("bannerKind") == 0;
			}
		});
	}

	static int[] kinds() throws Exception {
		return ((int[][]) GameRunner.get("cellKind"))[0];
	}

	static int score(String table, int row) throws Exception {
		return ((int[]) GameRunner.get(table))[row];
	}

	// kinds cycling 1..4 along the chain, one target cell at its tail, and
	// the given kinds from a cell on
	static void setKinds(int first, int... row) throws Exception {
		int[] kinds = kinds();
		for (int cell = 0; cell < 70; cell++)
			kinds[cell] = 1 + cell % 4;
		kinds[((int[]) GameRunner.get("cellCount"))[0] - 1] = 0;
		System.arraycopy(row, 0, kinds, first, row.length);
	}

	static void waitMatchDone() throws Exception {
		GameRunner.waitFor("the match removed", new GameRunner.Condition() {
			public boolean holds() throws Exception {
				return score("matchState", 0) == 0;
			}
		});
	}

	static boolean message(int kind) throws Exception {
		for (int slot = 0; slot < 4; slot++)
			if (score("messageKind", slot) == kind)
				return true;
		return false;
	}

	@Test
	public void a_ridesTheChainInBothControlModes() throws Exception {
		int[] route = ((int[][]) GameRunner.get("routePoints"))[0];
		int point = GameRunner.getInt("closestDistance") >> 16 << 1;
		int dx = route[point + 2] - route[point];
		int dy = route[point + 3] - route[point + 1];
		int forward = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? GameRunner.RIGHT
				: GameRunner.LEFT) : (dy > 0 ? GameRunner.DOWN : GameRunner.UP);
		int before = GameRunner.getInt("closestDistance");
		GameRunner.hold(forward, 500);
		int after = GameRunner.getInt("closestDistance");
		assertTrue(after > before + 65536);
		// the controls option: 4 rides towards the end, 6 back
		GameRunner.set("sfxOn", 1);
		GameRunner.display().keyPressed(54);
		for (int i = 0; i < 12; i++) { System.out.println("DBG hold " + GameRunner.getInt("closestDistance") + " P=" + GameRunner.getInt("reservedP") + " gy=" + GameRunner.getInt("gridY") + " right=" + GameRunner.get("rightKey") + " sfx=" + GameRunner.getInt("sfxOn") + " banner=" + GameRunner.getInt("bannerKind") + " popup=" + GameRunner.getInt("popupKind")+ " scr=" + GameRunner.screen()); GameRunner.sleep(40); }
		GameRunner.display().keyReleased(54); GameRunner.sleep(150);
		System.out.println("DBG " + before + " " + after + " " + GameRunner.getInt("closestDistance") + " exit " + ((int[]) GameRunner.get("pathExit"))[0] + " enter " + ((int[]) GameRunner.get("pathEntry"))[0]);
		assertTrue(GameRunner.getInt("closestDistance") < after - 65536);
		after = GameRunner.getInt("closestDistance");
		GameRunner.hold(52, 500);
		assertTrue(GameRunner.getInt("closestDistance") > after + 65536);
	}

	@Test
	public void b_swapMakesAMatchThatIsRemoved() throws Exception {
		int count = score("cellCount", 0);
		setKinds(3, 2, 1, 2, 2, 3);
		GameRunner.set("closestDistance", ((int[][]) GameRunner.get("cellPos"))[0][4]);
		GameRunner.sleep(200);
		assertEquals(4, GameRunner.getInt("pathCount"));
		GameRunner.press(GameRunner.CENTRE);
		GameRunner.waitFor("the swap", new GameRunner.Condition() {
			public boolean holds() throws Exception {
				return !(Boolean) GameRunner.get("carsActive")
						&& score("scores", 0) == 1;
			}
		});
		assertTrue(message(1));
		waitMatchDone();
		assertEquals(count - 3, score("cellCount", 0));
		assertEquals(1, kinds()[3]);
		assertEquals(3, kinds()[4]);
	}
}

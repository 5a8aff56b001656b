/*
 * Plays one stage through the live frame loop while the tests write the chain's arrays directly,
 * then wait for the game's own frames to react. The tests run in name order on the same level,
 * each starting from whatever state the last one left. setKinds makes every adjacent pair of cells
 * differ, so a match can only form where a test writes its row. Index 0 of each per-chain array is
 * the only one read.
 */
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
		// With hints off, no hint popup halts play until test h turns them back on.
		GameRunner.set("hintsOn", 0);
		GameRunner.toLevel(0, 1, 0);
		GameRunner.waitUnderWay();
	}

	static int[] kinds() throws Exception {
		return ((int[][]) GameRunner.get("cellKind"))[0];
	}

	static int score(String table, int row) throws Exception {
		return ((int[]) GameRunner.get(table))[row];
	}

	// kinds cycling 1..4 along the chain, one target cell far behind the
	// map, and the given kinds from a cell on. The target is written first,
	// as with no target left for a frame the level would be won, and away
	// from the tail, where it is wild and new cells would make rows with it.
	static void setKinds(int first, int... row) throws Exception {
		int[] kinds = kinds();
		kinds[40] = 0;
		for (int cell = 0; cell < 70; cell++)
			if (cell != 40)
				kinds[cell] = 1 + cell % 4;
		// The row overwrites the cycle from index first. For example, setKinds(3, 2,1,2,2,3)
		// leaves cells 0 to 8 as 1,2,3,2,1,2,2,3,1.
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
		// closestDistance is read with its upper 16 bits as a route point index, doubled because
		// routePoints interleaves x and y. The pair after it gives the direction of travel.
		int point = GameRunner.getInt("closestDistance") >> 16 << 1;
		int dx = route[point + 2] - route[point];
		int dy = route[point + 3] - route[point + 1];
		// The key follows the segment's dominant axis: right or left when the x step is larger,
		// otherwise down or up.
		int forward = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? GameRunner.RIGHT
				: GameRunner.LEFT) : (dy > 0 ? GameRunner.DOWN : GameRunner.UP);
		int before = GameRunner.getInt("closestDistance");
		GameRunner.hold(forward, 500);
		int after = GameRunner.getInt("closestDistance");
		// Half a second of riding has to advance by more than 65536, which is one whole step of
		// those upper bits.
		assertTrue(after > before + 65536);
		// the controls option: 4 rides towards the end, 6 back
		GameRunner.set("keyControls", 1);
		// 54 and 52 are the key codes of the characters 6 and 4.
		GameRunner.hold(54, 500);
		assertTrue(GameRunner.getInt("closestDistance") < after - 65536);
		after = GameRunner.getInt("closestDistance");
		GameRunner.hold(52, 500);
		assertTrue(GameRunner.getInt("closestDistance") > after + 65536);
	}

	@Test
	public void b_swapMakesAMatchThatIsRemoved() throws Exception {
		int count = score("cellCount", 0);
		setKinds(3, 2, 1, 2, 2, 3);
		// Placing the player at cell 4's position makes the next frame pick cell 4 as playerCell.
		GameRunner.set("closestDistance", ((int[][]) GameRunner.get("cellPos"))[0][4]);
		GameRunner.sleep(200);
		assertEquals(4, GameRunner.getInt("playerCell"));
		GameRunner.press(GameRunner.CENTRE);
		GameRunner.waitFor("the swap", new GameRunner.Condition() {
			public boolean holds() throws Exception {
				return !(Boolean) GameRunner.get("swapActive")
						&& score("scores", 0) == 1;
			}
		});
		assertTrue(message(1));
		waitMatchDone();
		// Kind 1 sits at cell 4 between 2s. The asserts bear out that the swap exchanged cells 3
		// and 4, which gives 1,2,2,2,3. The three 2s at cells 4 to 6 are removed, and the 3 from
		// cell 7 closes up to index 4.
		assertEquals(count - 3, score("cellCount", 0));
		assertEquals(1, kinds()[3]);
		assertEquals(3, kinds()[4]);
	}

	static boolean anyMessage(int... kinds) throws Exception {
		for (int kind : kinds)
			if (message(kind))
				return true;
		return false;
	}

	@Test
	public void c_aMatchWithNoSwapBeforeIsAComboAndAWildTargetScoresMore()
			throws Exception {
		int combos = score("scores", 2);
		int points = score("bonusScores", 2);
		// The cycle puts kind 4 at cell 7 and kind 1 at cell 12, so 3,3,0,3 runs only if the
		// target counts as 3. No swap came before it, so it is counted in scores[2] as a combo.
		setKinds(8, 3, 3, 0, 3);
		GameRunner.waitFor("the combo", new GameRunner.Condition() {
			public boolean holds() throws Exception {
				return message(3);
			}
		});
		assertEquals(combos + 1, score("scores", 2));
		int gained = score("bonusScores", 2) - points;
		assertTrue(gained > 0 && gained % 150 == 0);
		waitMatchDone();
	}

	@Test
	public void d_theChainClosingUpOnAnotherRowIsADouble() throws Exception {
		// Cells 7 to 14 become 4,2,2,1,1,1,2,3. Removing the three 1s closes the 2s into a run of
		// three, which scores[1] counts as a double.
		setKinds(8, 2, 2, 1, 1, 1, 2);
		GameRunner.waitFor("the double", new GameRunner.Condition() {
			public boolean holds() throws Exception {
				return score("scores", 1) == 1;
			}
		});
		assertTrue(message(2));
		waitMatchDone();
	}

	@Test
	public void e_specialCellsStartAChainOrGiveABonus() throws Exception {
		// The cycle's kind 4 at cell 7 joins cells 8 and 9 into three 4s beside the kind 6 cell.
		// The second row puts kind 5 among 1s, and cell 12 of the cycle is also 1.
		setKinds(8, 4, 4, 6, 4);
		GameRunner.waitFor("the chain", new GameRunner.Condition() {
			public boolean holds() throws Exception {
				return message(4) && score("chainKind", 0) == 4;
			}
		});
		GameRunner.waitFor("the chain's end", new GameRunner.Condition() {
			public boolean holds() throws Exception {
				return score("chainKind", 0) == 0
						&& score("matchState", 0) == 0;
			}
		});
		setKinds(8, 1, 1, 5, 1);
		GameRunner.waitFor("the bonus", new GameRunner.Condition() {
			public boolean holds() throws Exception {
				return anyMessage(6, 7, 8);
			}
		});
		waitMatchDone();
	}

	@Test
	public void f_theFloatingBonusIsCaught() throws Exception {
		((int[]) GameRunner.get("bonusX"))[0] = GameRunner.getInt("avatarX") - 6;
		((int[]) GameRunner.get("bonusY"))[0] = GameRunner.getInt("avatarY") - 6;
		((int[]) GameRunner.get("bonusState"))[0] = 1;
		// The bonus is set 6 px up and left of the avatar and made active, so the frames find it
		// already caught.
		GameRunner.waitFor("the bonus caught", new GameRunner.Condition() {
			public boolean holds() throws Exception {
				return anyMessage(6, 7, 8);
			}
		});
	}

	@Test
	public void g_theLeftSoftKeyFastForwards() throws Exception {
		// Pressing directly, not through press, keeps SOFT_LEFT down long enough for speedFactor
		// to be read mid-hold. After the release it is back at 1.
		GameRunner.display().keyPressed(GameRunner.SOFT_LEFT);
		GameRunner.sleep(200);
		int factor = score("speedFactor", 0);
		GameRunner.display().keyReleased(GameRunner.SOFT_LEFT);
		GameRunner.sleep(200);
		assertTrue(factor == 4 || factor == 8);
		assertEquals(1, score("speedFactor", 0));
	}

	@Test
	public void h_aHintPopsUpOnceAndHintsTurnOff() throws Exception {
		GameRunner.set("hintsOn", 1);
		// A kind 5 cell raises hint popup 5. The second identical setup raises none, because each
		// hint pops up once.
		setKinds(2, 5);
		GameRunner.waitFor("the special cell's hint", new GameRunner.Condition() {
			public boolean holds() throws Exception {
				return GameRunner.getInt("popupKind") == 5;
			}
		});
		GameRunner.sleep(200);
		GameRunner.press(GameRunner.CENTRE);
		GameRunner.waitFor("the hint gone", new GameRunner.Condition() {
			public boolean holds() throws Exception {
				return GameRunner.getInt("popupKind") == 0;
			}
		});
		setKinds(2, 5);
		GameRunner.sleep(300);
		assertEquals(0, GameRunner.getInt("popupKind"));
		// From the pause screen (4), choosing item 3 leaves hintsOn at 0, and item 0 returns to
		// play (screen 2). With hints off, requestPopup then refuses.
		GameRunner.press(GameRunner.SOFT_RIGHT);
		GameRunner.waitScreen(4);
		GameRunner.choose(3);
		assertEquals(0, GameRunner.getInt("hintsOn"));
		GameRunner.choose(0);
		GameRunner.waitScreen(2);
		assertTrue(!(Boolean) GameRunner.call("requestPopup", 6, 0, 0));
	}

	// with the chain held still: a row at the tail of a full chain of seventy
	// cells is found
	@Test
	public void i_aRowAtTheTailOfAFullChainIsFound() throws Exception {
		((long[]) GameRunner.get("freezeTicks"))[0] = 100L;
		((int[]) GameRunner.get("cellCount"))[0] = 70;
		// freezeTicks holds the chain still and a count of 70 fills it. Cells 64 to 69 become
		// 0,2,1,1,1,1, so the run of 1s is cells 66 to 69, the very last cells.
		setKinds(64, 0, 2, 1, 1, 1, 1);
		GameRunner.waitFor("the row at the tail", new GameRunner.Condition() {
			public boolean holds() throws Exception {
				return score("matchState", 0) > 0;
			}
		});
		assertEquals(66, score("matchStart", 0));
		assertEquals(69, score("matchEnd", 0));
		waitMatchDone();
	}

	// a match leaves two cells near the path's start; a new cell spawns
	// behind them with a kind of its own
	@Test
	public void j_aChainOfTwoCellsGrowsAgain() throws Exception {
		((long[]) GameRunner.get("freezeTicks"))[0] = 100L;
		// Cells 0 to 4 are set 10 down to 6 spacings past pathEntry, with kinds 0,2,1,1,1. The
		// three 1s match, which leaves the target and the 2 near the path's start.
		int[] positions = ((int[][]) GameRunner.get("cellPos"))[0];
		for (int cell = 0; cell < 5; cell++)
			positions[cell] = score("pathEntry", 0) + (10 - cell)
					* GameRunner.getInt("cellSpacing");
		// the target first: with none left for a frame the level is won
		kinds()[0] = 0;
		((int[]) GameRunner.get("cellCount"))[0] = 5;
		System.arraycopy(new int[] { 0, 2, 1, 1, 1 }, 0, kinds(), 0, 5);
		GameRunner.waitFor("two cells left", new GameRunner.Condition() {
			public boolean holds() throws Exception {
				return score("cellCount", 0) == 2;
			}
		});
		// Cell 2 lies past the two live cells. Writing kind 9, outside 1 to 4, there lets the
		// assert show that a newly spawned cell overwrote it, while freezeTicks at 1 releases the
		// chain.
		kinds()[2] = 9;
		((long[]) GameRunner.get("freezeTicks"))[0] = 1L;
		GameRunner.waitFor("a third cell", new GameRunner.Condition() {
			public boolean holds() throws Exception {
				return score("cellCount", 0) >= 3;
			}
		});
		GameRunner.sleep(100);
		assertTrue(kinds()[2] >= 1 && kinds()[2] <= 4);
	}
}

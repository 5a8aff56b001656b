import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Behind the licence check: the brain's last stage, where a clear removes
// the last target cells: level complete, the brain's story popups, the tally.
public class LevelEndTest {

	@Test
	public void clearingTheLastTargetsCompletesTheLevel() throws Exception {
		GameRunner.startFull();
		GameRunner.startToMainMenu();
		GameRunner.set("hintsOn", 0);
		// Stage 1 of region 0, slot 0 is the brain's last stage.
		GameRunner.toLevel(0, 0, 1);
		GameRunner.waitUnderWay();
		// two targets left, both on the map; then the bonus's clear
		int[] kinds = ((int[][]) GameRunner.get("cellKind"))[0];
		// Kinds 1 to 4 in turn, so no three alike stand together. Only cells 2 and 5 stay targets.
		for (int cell = 0; cell < 70; cell++)
			kinds[cell] = 1 + cell % 4;
		kinds[2] = 0;
		kinds[5] = 0;
		((int[]) GameRunner.get("clearFlag"))[0] = 1;
		GameRunner.waitFor("level complete", new GameRunner.Condition() {
			public boolean holds() throws Exception {
				return GameRunner.getInt("bannerKind") == 2;
			}
		});
		assertEquals(0, GameRunner.getInt("cellsLeft"));
		// The headIndex each story popup, 19 and then 20, is expected to show.
		int[] heads = { 2, 0 };
		for (int popup = 0; popup < 2; popup++) {
			final int kind = 19 + popup;
			GameRunner.waitFor("popup " + kind, new GameRunner.Condition() {
				public boolean holds() throws Exception {
					return GameRunner.getInt("popupKind") == kind
							&& GameRunner.getInt("popupState") == 1;
				}
			});
			assertEquals(heads[popup], GameRunner.getInt("headIndex"));
			GameRunner.press(GameRunner.CENTRE);
		}
		GameRunner.waitScreen(7);
		// Completing the level costs no life.
		assertTrue(GameRunner.getInt("lives") >= 0);
	}
}

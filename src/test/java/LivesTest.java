import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Behind the licence check: a target cell that reaches the end of its path
// costs a life and the level starts again; with no lives left the game is
// over and the tally follows.
public class LivesTest {

	// the chain's head made a target and moved past the path's end
	static void targetEscapes() throws Exception {
		// Waits for the level first, so that after a restart its banner and popups are over. Cell
		// 0 then becomes a target five spacings past the path's exit.
		GameRunner.waitUnderWay();
		((int[][]) GameRunner.get("cellKind"))[0][0] = 0;
		((int[][]) GameRunner.get("cellPos"))[0][0] = ((int[]) GameRunner
				.get("pathExit"))[0] + 5 * GameRunner.getInt("cellSpacing");
	}

	static void waitPopup(final int kind) throws Exception {
		GameRunner.waitFor("popup " + kind, new GameRunner.Condition() {
			public boolean holds() throws Exception {
				return GameRunner.getInt("popupKind") == kind
						&& GameRunner.getInt("popupState") == 1;
			}
		});
		// The popup is answered only once it is fully shown (popupState 1).
		GameRunner.press(GameRunner.CENTRE);
	}

	@Test
	public void aLifeIsLostThenTheGameIsOver() throws Exception {
		GameRunner.startFull();
		GameRunner.startToMainMenu();
		GameRunner.set("hintsOn", 0);
		GameRunner.toLevel(0, 1, 0);
		// With one life, the first escape leaves 0 lives and the second ends the game at -1.
		GameRunner.set("lives", 1);
		targetEscapes();
		// Popup 36 marks the lost life; popup 37 below marks the game over.
		waitPopup(36);
		assertEquals(0, GameRunner.getInt("lives"));
		GameRunner.waitFor("the level again", new GameRunner.Condition() {
			public boolean holds() throws Exception {
				// bannerKind is 4 when the level starts again.
				return GameRunner.getInt("bannerKind") == 4;
			}
		});
		targetEscapes();
		waitPopup(37);
		GameRunner.waitScreen(7);
		assertEquals(-1, GameRunner.getInt("lives"));
	}
}

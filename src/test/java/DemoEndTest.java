import org.junit.Test;

// The demo's end: when its first level ends, the game asks to buy; EXIT
// goes to the closing splash and the MIDlet ends.
public class DemoEndTest {

	@Test
	public void theFirstLevelsEndAsksToBuy() throws Exception {
		GameRunner.startToMainMenu();
		GameRunner.set("hintsOn", 0);
		GameRunner.toLevel(0, 0, 0);
		GameRunner.waitUnderWay();
		// every target cleared
		int[] kinds = ((int[][]) GameRunner.get("cellKind"))[0];
		// Kinds 1 to 4 in turn. No kind 0 target is left, so the level is won, and no three alike
		// stand together to make a match.
		for (int cell = 0; cell < 70; cell++)
			kinds[cell] = 1 + cell % 4;
		GameRunner.waitScreen(38);
		// SOFT_RIGHT declines the buy question, and the closing splash (20) follows.
		GameRunner.press(GameRunner.SOFT_RIGHT);
		GameRunner.waitScreen(20);
		GameRunner.waitEnded();
	}
}

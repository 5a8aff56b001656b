import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Behind the licence check, with the exit offer on: exiting shows the offer
// for three seconds, then the closing splash, and the MIDlet ends.
public class ExitOfferTest {

	@Test
	public void exitShowsTheOfferThenTheSplash() throws Exception {
		GameRunner.startFull("HO-URL-en-GB: http://127.0.0.1:8642/buy",
				"HO-BuySetup: exit");
		GameRunner.startToMainMenu();
		// without the menu offer the main menu has six items, EXIT last
		GameRunner.choose(5);
		GameRunner.waitScreen(23);
		GameRunner.choose(1);
		GameRunner.waitScreen(24);
		long shown = System.currentTimeMillis();
		GameRunner.waitScreen(20, 5000);
		// The offer shows for three seconds, but shown is taken after waitScreen's 100 ms pause
		// and polling, so 2.5 s leaves a margin.
		assertTrue(System.currentTimeMillis() - shown >= 2500);
		GameRunner.waitEnded();
		// The exit offer itself asks for no URL.
		assertTrue(GameRunner.requests.isEmpty());
	}
}

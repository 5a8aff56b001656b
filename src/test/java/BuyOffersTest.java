/*
 * Starts the full game once with three added descriptor properties, then runs two tests in name
 * order that share that one MIDlet. Test a leaves the game on the main menu (screen 6) where test
 * b starts. Test b's last step ends the MIDlet, so it has to stay last. The right soft key backs
 * out of every screen here, and CENTRE confirms.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Behind the licence check, the descriptor's buy offers: the label in the
// menus, the help's buy page, the buy screen and its URL.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BuyOffersTest {

	static final String URL = "http://127.0.0.1:8642/genetix/buy";

	@BeforeClass
	public static void start() throws Exception {
		// The asserts below check that the game took these three properties up as buyLabel and as
		// the menuBuy and exitBuy flags.
		GameRunner.startFull("HO-URL-en-GB: " + URL, "HO-BuySetup: menu,exit",
				"HO-Label-en-GB: Get it");
		GameRunner.startToMainMenu();
		assertEquals("Get it", GameRunner.get("buyLabel"));
		assertTrue((Boolean) GameRunner.get("menuBuy")
				&& (Boolean) GameRunner.get("exitBuy"));
	}

	@Test
	public void a_helpHasTheBuyPage() throws Exception {
		GameRunner.choose(2);
		GameRunner.waitScreen(5);
		// Item 4 of the help (screen 5) opens the buy page, screen 43. Two right soft key presses
		// return through the help to the main menu, which is where test b begins.
		GameRunner.choose(4);
		GameRunner.waitScreen(43);
		GameRunner.press(GameRunner.SOFT_RIGHT);
		GameRunner.waitScreen(5);
		GameRunner.press(GameRunner.SOFT_RIGHT);
		GameRunner.waitScreen(6);
	}

	@Test
	public void b_buyScreenBacksOutThenOpensTheUrl() throws Exception {
		// With the menu offer on, main menu item 5 opens the buy screen, 24. The first visit is
		// declined and the second is confirmed, which ends the MIDlet.
		GameRunner.choose(5);
		GameRunner.waitScreen(24);
		GameRunner.press(GameRunner.SOFT_RIGHT);
		GameRunner.waitScreen(6);
		GameRunner.choose(5);
		GameRunner.waitScreen(24);
		GameRunner.press(GameRunner.CENTRE);
		GameRunner.waitEnded();
		// The opened URL reaches requests through the host's message listener, possibly after the
		// MIDlet has ended. This polls up to 50 times at 50 ms, about 2.5 s in all, before reading
		// the first entry.
		for (int i = 0; i < 50 && GameRunner.requests.isEmpty(); i++)
			GameRunner.sleep(50);
		assertEquals(URL, GameRunner.requests.get(0));
	}
}

/*
 * Starts the game once in its default demo state with only a URL property, then runs three tests
 * in name order from the main menu. Test b's empty request list shows that declining opens
 * nothing, and test c ends the MIDlet, so it has to stay last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The demo, as every normal start is: its menus, its buy question, its URL.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoTest {

	static final String URL = "http://127.0.0.1:8642/genetix/buy";

	@BeforeClass
	public static void start() throws Exception {
		GameRunner.startToMainMenu("HO-URL-en-GB: " + URL);
		assertTrue((Boolean) GameRunner.get("demoMode"));
	}

	@Test
	public void a_playMenuOffersNewGameAlone() throws Exception {
		GameRunner.choose(0);
		GameRunner.waitScreen(12);
		// The demo's play menu (screen 12) has a single item, so DOWN leaves the selection at 0.
		GameRunner.press(GameRunner.DOWN);
		assertEquals(0, ((int[]) GameRunner.get("menuSelection"))[12]);
		GameRunner.press(GameRunner.SOFT_RIGHT);
		GameRunner.waitScreen(6);
	}

	@Test
	public void b_buyFullGameAsksAndNoGoesBack() throws Exception {
		GameRunner.choose(5);
		GameRunner.waitScreen(38);
		// The right soft key answers no to the buy question (screen 38), while CENTRE in test c
		// answers yes.
		GameRunner.press(GameRunner.SOFT_RIGHT);
		GameRunner.waitScreen(6);
		assertTrue(GameRunner.requests.isEmpty());
	}

	@Test
	public void c_yesOpensThePurchaseUrlAndEnds() throws Exception {
		GameRunner.choose(5);
		GameRunner.waitScreen(38);
		GameRunner.press(GameRunner.CENTRE);
		GameRunner.waitEnded();
		for (int i = 0; i < 50 && GameRunner.requests.isEmpty(); i++)
			GameRunner.sleep(50);
		assertEquals(URL, GameRunner.requests.get(0));
	}
}

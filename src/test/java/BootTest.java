import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {

	// the start as a user sees it: splashes, loading, language list, sound
	// question, title, main menu
	@Test
	public void bootsFromTheSplashesToTheMainMenu() throws Exception {
		GameRunner.start();
		// Every start is a demo until a licence check turns it off.
		assertTrue((Boolean) GameRunner.get("demoMode"));
		GameRunner.waitScreen(36);
		GameRunner.waitScreen(0);
		GameRunner.waitScreen(40);
		GameRunner.press(GameRunner.CENTRE);
		GameRunner.waitScreen(19);
		// CENTRE on the language list kept its first entry, which is expected to be British
		// English.
		assertEquals("en-GB", ((String[]) GameRunner.get("localeCodes"))[
				GameRunner.getInt("languageCode")]);
		// CENTRE on the sound question takes the first answer, and that leaves sound on.
		GameRunner.press(GameRunner.CENTRE);
		GameRunner.waitScreen(1);
		assertEquals(1, GameRunner.getInt("soundOn"));
		GameRunner.waitScreen(6);
		assertEquals("GENETIX", GameRunner.word(0));
	}
}

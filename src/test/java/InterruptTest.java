import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

// Behind the licence check: when the host hides the game (a call comes in)
// and shows it again, the PAUSED screen waits, and CONTINUE brings the music
// back as it was.
public class InterruptTest {

	@Test
	public void hiddenGameWaitsOnPausedAndResumesTheMusic() throws Exception {
		GameRunner.startFull();
		GameRunner.waitScreen(40);
		GameRunner.press(GameRunner.CENTRE);
		GameRunner.waitScreen(19);
		// Item 0 of the sound question turns sound on, unlike startToMainMenu, so there is music
		// to pause.
		GameRunner.choose(0);
		GameRunner.waitScreen(6);
		assertTrue((Boolean) GameRunner.get("musicPlaying"));
		Display display = Display.getDisplay(GameRunner.midlet);
		Displayable game = display.getCurrent();
		// Making another Displayable current hides the game's screen as an incoming call would.
		// The game then goes to PAUSED (18).
		display.setCurrent(new Form("Incoming call"));
		GameRunner.waitScreen(18);
		assertFalse((Boolean) GameRunner.get("musicPlaying"));
		display.setCurrent(game);
		// Half a second after the game shows again it is still paused. Only CONTINUE resumes it.
		GameRunner.sleep(500);
		assertEquals(18, GameRunner.screen());
		GameRunner.press(GameRunner.CENTRE);
		GameRunner.waitScreen(6);
		// The music comes back on CONTINUE because it was playing before the call.
		assertTrue((Boolean) GameRunner.get("musicPlaying"));
	}
}

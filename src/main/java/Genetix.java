import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: the program's start. It makes the one GameScreen, runs the
// licence check, shows the screen and runs the frame loop until an exit.
public final class Genetix extends MIDlet implements Runnable {

	public static Genetix instance;
	public static boolean running = true;
	private GameScreen screen;

	protected void startApp() {
		if (screen != null)
			return;
		instance = this;
		GameScreen.versionText = getAppProperty("MIDlet-Version");
		screen = new GameScreen();
		screen.checkDemo();
		Display.getDisplay(this).setCurrent(screen);
		new Thread(this).start();
	}

	public void run() {
		while (running)
			screen.waitFrame();
		screen.restart();
		notifyDestroyed();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}

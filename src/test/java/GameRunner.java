import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

// Runs the real MIDlet in MicroEmulator, headless, drives it through the
// host's key path and reads the game's state through reflection. One MIDlet
// a JVM: each test class starts it once.
final class GameRunner {

	/**
	 * These are the key codes of the device file the emulator is given. Digits and # are sent as
	 * their character codes: 52 for 4, 54 for 6, 35 for #.
	 */
	static final int SOFT_LEFT = -1, SOFT_RIGHT = -4, CENTRE = -26, UP = -59,
			DOWN = -60, LEFT = -61, RIGHT = -62;
	static MIDlet midlet;
	static Class<?> game;
	// more of MicroEmulator's own arguments, such as --rms file
	static String[] emulatorArgs = {};
	// the URLs the MIDlet asked the host to open, as the host reports them
	static final Vector<String> requests = new Vector<String>();
	static {
		// Registered once, when the class loads and before any MIDlet starts, so no URL report is
		// missed.
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text,
					Throwable error) {
				// The host's message names the URL after this text. Everything after its first
				// occurrence is taken.
				String prefix = "the following URL: ";
				if (text != null && text.indexOf(prefix) >= 0)
					requests.add(text.substring(text.indexOf(prefix)
							+ prefix.length()));
			}
		});
	}

	// starts the suite with the descriptor's properties and these extra ones
	static void start(String... properties) throws Exception {
		// A copy of the built descriptor with the extra lines after it. target/genetix.jad must
		// exist before the tests run.
		File jad = File.createTempFile("genetix", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		for (String line : java.nio.file.Files.readAllLines(new File(
				"target/genetix.jad").toPath()))
			out.write(line + "\n");
		for (String line : properties)
			out.write(line + "\n");
		// Closed, and so flushed, before the emulator reads it.
		out.close();
		Vector<String> args = new Vector<String>();
		for (String arg : emulatorArgs)
			args.add(arg);
		for (String arg : new String[] { "--device", "siemens/device.xml",
				"--propertiesjad", jad.getPath(), "Genetix" })
			args.add(arg);
		Headless.main(args.toArray(new String[0]));
		// Polls for up to 200 × 50 ms = 10 s. If the MIDlet never shows, game stays null and later
		// reads fail.
		for (int i = 0; i < 200 && game == null; i++) {
			midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet != null && midlet.getClass().getName().equals("Genetix"))
				game = midlet.getClass().getClassLoader().loadClass("GameScreen");
			else
				Thread.sleep(50);
		}
	}

	// starts the game behind the licence check: checkDemo has run and made it
	// a demo, as every start does; then a test turns the demo off
	static void startFull(String... properties) throws Exception {
		start(properties);
		// Waits with no time limit for the first screen, because non-static fields are read from
		// the current Displayable.
		while (display().getCurrent() == null)
			Thread.sleep(20);
		set("demoMode", false);
	}

	static boolean ended() {
		// True once the current MIDlet is no longer the one started, including when none is
		// current.
		return MIDletBridge.getCurrentMIDlet() != midlet;
	}

	static void waitEnded() throws Exception {
		for (int i = 0; i < 200 && !ended(); i++)
			Thread.sleep(50);
		if (!ended())
			fail("the MIDlet did not end");
	}

	// starts the game and answers the language list and the sound question
	static void startToMainMenu(String... properties) throws Exception {
		// Only the first call in a JVM starts the MIDlet. Properties given on later calls are
		// ignored.
		if (game == null)
			start(properties);
		waitScreen(40);
		press(CENTRE);
		waitScreen(19);
		// DOWN takes the sound question's second answer. InterruptTest takes the first answer so
		// that music plays.
		press(DOWN);
		press(CENTRE);
		waitScreen(6);
	}

	// from the main menu through New game and the story's SKIP to the body
	// map, where START plays the given organ's stage
	static void toLevel(int region, int slot, int stage) throws Exception {
		choose(0);
		waitScreen(12);
		choose(0);
		waitScreen(37);
		press(SOFT_RIGHT);
		waitScreen(9);
		set("bodyRegion", region);
		set("regionSlot", slot);
		set("organIndex", ((int[][]) classField("FrameTable", "regionOrgans"))[region][slot]);
		set("stageIndex", stage);
		press(CENTRE);
		waitScreen(2);
	}

	// waits until the level's popups are answered and its banner is over
	static void waitUnderWay() throws Exception {
		waitFor("the level under way", new Condition() {
			public boolean holds() throws Exception {
				// A popup is answered only once popupState is 1. The check repeats every 20 ms.
				if (getInt("popupKind") > 0 && getInt("popupState") == 1)
					press(CENTRE);
				return getInt("bannerKind") == 0 && getInt("popupKind") == 0;
			}
		});
		// Waits a further 200 ms before the test changes any cells.
		Thread.sleep(200);
	}

	// the tally (screen 7): waits until every row is in and the bonus is
	// counted into the total, then NEXT
	static void finishTally() throws Exception {
		waitScreen(7);
		// Allows up to 400 × 20 ms = 8 s for the rows (tallyStep past 6) and the bonus count
		// (tallyRemaining at 0).
		for (int i = 0; i < 400 && (getInt("tallyStep") <= 6
				|| getInt("tallyRemaining") > 0); i++)
			Thread.sleep(20);
		press(CENTRE);
	}

	// the game's state, as read back by a second start of the MIDlet on the
	// same record store: see RecordsTest
	public static void main(String[] args) throws Exception {
		// Uses a file record store, so this JVM sees what an earlier one stored.
		emulatorArgs = new String[] { "--rms", "file" };
		start();
		waitScreen(40);
		for (String name : args) {
			Object value = name.indexOf('.') < 0 ? get(name) : classField(
					name.substring(0, name.indexOf('.')),
					name.substring(name.indexOf('.') + 1));
			// Arrays print their first element only.
			if (value instanceof int[])
				value = ((int[]) value)[0];
			if (value instanceof Object[])
				value = ((Object[]) value)[0];
			System.out.println("state " + name + "=" + value);
		}
		// Ends the JVM at once, with the MIDlet still running.
		System.exit(0);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/**
	 * The key is held for 150 ms and followed by 150 ms, so the game sees the press and the
	 * release apart.
	 */
	static void press(int key) throws InterruptedException {
		display().keyPressed(key);
		Thread.sleep(150);
		display().keyReleased(key);
		Thread.sleep(150);
	}

	static void press(int key, int times) throws InterruptedException {
		for (int i = 0; i < times; i++)
			press(key);
	}

	static void hold(int key, long millis) throws InterruptedException {
		display().keyPressed(key);
		Thread.sleep(millis);
		display().keyReleased(key);
		Thread.sleep(150);
	}

	// moves the highlight of the current menu down to an item and selects it
	static void choose(int item) throws Exception {
		// menuSelection is kept per screen. After 20 DOWNs, whatever is highlighted is selected,
		// even if it is not item.
		for (int i = 0; i < 20 && ((int[]) get("menuSelection"))[screen()] != item; i++)
			press(DOWN);
		press(CENTRE);
	}

	static int screen() throws Exception {
		return getInt("screenState");
	}

	static void waitScreen(int screen) throws Exception {
		waitScreen(screen, 15000);
	}

	static void waitScreen(int screen, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// Polls every 20 ms. The default limit is 15 s.
		while (screen() != screen) {
			if (System.currentTimeMillis() > end)
				fail("screen " + screen + " never came; it is " + screen());
			Thread.sleep(20);
		}
		// Waits a further 100 ms after the screen appears.
		Thread.sleep(100);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Condition condition) throws Exception {
		// Allows up to 500 × 20 ms = 10 s. The condition runs once more after the loop, so a
		// condition that presses keys may press one more time.
		for (int i = 0; i < 500 && !condition.holds(); i++)
			Thread.sleep(20);
		if (!condition.holds())
			fail(what + " never came");
	}

	static void sleep(long millis) throws InterruptedException {
		Thread.sleep(millis);
	}

	static Field field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	static Object get(String name) throws Exception {
		return field(game, name).get(instance(name));
	}

	static int getInt(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	static void set(String name, Object value) throws Exception {
		field(game, name).set(instance(name), value);
	}

	static Object classField(String type, String name) throws Exception {
		return field(midlet.getClass().getClassLoader().loadClass(type), name)
				.get(null);
	}

	static Object screenObject() throws Exception {
		return display().getCurrent();
	}

	/**
	 * Static fields are read with no object. Other fields come from the current Displayable, which
	 * must be the game's screen at that moment.
	 */
	private static Object instance(String name) throws Exception {
		return java.lang.reflect.Modifier.isStatic(field(game, name)
				.getModifiers()) ? null : screenObject();
	}

	static Object call(String name, Object... args) throws Exception {
		// Takes the first declared method with this name and argument count, so overloads with
		// equal counts are not told apart.
		for (Method method : game.getDeclaredMethods())
			if (method.getName().equals(name)
					&& method.getParameterTypes().length == args.length) {
				method.setAccessible(true);
				return method.invoke(screenObject(), args);
			}
		throw new NoSuchMethodException(name);
	}

	static String word(int index) throws Exception {
		return (String) call("readWord", index);
	}
}

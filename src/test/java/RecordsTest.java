/*
 * Checks that settings and progress written to a file-backed record store are read back by a fresh
 * JVM. The test points user.home at a new temp directory and runs the emulator with --rms file,
 * flips key controls and hints, forces a game in progress with organs done, a hint shown and a
 * high score, and saves it on screen 22. A child java process then runs GameRunner with field
 * names as arguments, and its output lines starting with "state " are joined and compared against
 * the values set.
 */
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;

// The record store keeps the settings, the high scores, the saved game, the
// unlocked organs and the hints shown across a restart of the MIDlet.
public class RecordsTest {

	@Test
	public void recordsSurviveARestart() throws Exception {
		// The same directory is passed to the child with -Duser.home, so both JVMs use one home
		// and the store starts empty for this run.
		File home = Files.createTempDirectory("genetix-home").toFile();
		System.setProperty("user.home", home.getPath());
		GameRunner.emulatorArgs = new String[] { "--rms", "file" };
		GameRunner.startFull();
		GameRunner.startToMainMenu();
		GameRunner.choose(1);
		GameRunner.waitScreen(8);
		// Options choices 1 and 2 set keyControls to 1 and hintsOn to 0, the values the child must
		// report.
		GameRunner.choose(1);
		GameRunner.choose(2);
		GameRunner.press(GameRunner.SOFT_RIGHT);
		GameRunner.waitScreen(6);
		// a game in progress: organ 2 next, organs 0 and 1 done, a hint seen
		GameRunner.set("organIndex", 2);
		GameRunner.set("regionSlot", 2);
		((int[]) GameRunner.get("organsDone"))[0] = 1;
		((int[]) GameRunner.get("organsDone"))[1] = 1;
		((int[]) GameRunner.get("hintShown"))[0] = 1;
		((int[]) GameRunner.classField("FrameTable", "highScores"))[0] = 25000;
		GameRunner.call("setScreen", 22);
		GameRunner.waitScreen(22);
		GameRunner.choose(1);
		// Gives the save choice time to act before the child process reads the store.
		GameRunner.sleep(300);
		ProcessBuilder child = new ProcessBuilder(System.getProperty("java.home")
				+ "/bin/java", "-Djava.awt.headless=true", "-Duser.home="
				+ home.getPath(), "-cp", System.getProperty("java.class.path"),
				"GameRunner", "keyControls", "hintsOn", "gameSaved", "organIndex",
				"regionSlot", "organsUnlocked", "organsDone", "hintShown",
				"FrameTable.highScores");
		// Merging stderr into stdout lets the one reader drain all output, so the child cannot
		// stall on a full error pipe.
		child.redirectErrorStream(true);
		Process process = child.start();
		BufferedReader out = new BufferedReader(new InputStreamReader(
				process.getInputStream()));
		StringBuilder state = new StringBuilder();
		for (String line; (line = out.readLine()) != null;)
			if (line.startsWith("state "))
				state.append(line.substring(6)).append(' ');
		process.waitFor();
		// The joined state is the failure message; its order follows the field names given to the
		// child.
		assertTrue(state.toString(), state.toString().equals("keyControls=1 hintsOn=0 "
				+ "gameSaved=1 organIndex=2 regionSlot=2 organsUnlocked=2 "
				+ "organsDone=1 hintShown=1 FrameTable.highScores=25000 "));
	}
}

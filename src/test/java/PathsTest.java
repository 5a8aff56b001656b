import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Two paths joined by a link (lv6, the lungs), a tunnel the player cannot
// pass (lv4, the ears), and a track longer than its route points hold.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PathsTest {

	@BeforeClass
	public static void start() throws Exception {
		GameRunner.startFull();
		GameRunner.startToMainMenu();
		GameRunner.set("hintsOn", 0);
	}

	@Test
	public void a_thePlayerCrossesALinkToTheOtherPath() throws Exception {
		GameRunner.toLevel(1, 0, 0);
		GameRunner.waitUnderWay();
		// Per the checks below, a link pairs path link[0] at offset link[1] with path link[2] at
		// offset link[3]. The offsets index routePoints as x, y pairs.
		int[] link = (int[]) GameRunner.get("linkTargets");
		int[][] route = (int[][]) GameRunner.get("routePoints");
		assertEquals(4, GameRunner.getInt("linkCount"));
		assertTrue(link[0] == 0 && link[2] == 1);
		// Puts the player on path 0 at the link's point. Offset 10 gives 10 << 15 = 327680.
		GameRunner.set("closestDistance", link[1] << 15);
		int dx = route[1][link[3]] - route[0][link[1]];
		int dy = route[1][link[3] + 1] - route[0][link[1] + 1];
		// Heads along the larger axis from one end of the link to the other. dx = 30, dy = -10
		// gives RIGHT.
		int towards = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? GameRunner.RIGHT
				: GameRunner.LEFT) : (dy > 0 ? GameRunner.DOWN : GameRunner.UP);
		GameRunner.hold(towards, 600);
		GameRunner.waitFor("the other path", new GameRunner.Condition() {
			public boolean holds() throws Exception {
				return GameRunner.getInt("currentPath") == 1;
			}
		});
		quitToMainMenu();
	}

	/**
	 * Pause, QUIT (item 4), then YES on the question. c_ starts with it because b_ leaves the
	 * level running.
	 */
	static void quitToMainMenu() throws Exception {
		GameRunner.press(GameRunner.SOFT_RIGHT);
		GameRunner.waitScreen(4);
		GameRunner.choose(4);
		GameRunner.waitScreen(10);
		GameRunner.choose(1);
		GameRunner.waitScreen(6);
	}

	@Test
	public void b_thePlayerCannotPassATunnel() throws Exception {
		GameRunner.toLevel(0, 2, 0);
		GameRunner.waitUnderWay();
		int[] tunnel = (int[]) GameRunner.get("obstacleData");
		assertEquals(10, GameRunner.getInt("obstacleDataSize"));
		// Subtraction binds before the shift, so this is halfway between tunnel[4] and tunnel[9].
		// 100 and 300 give 200.
		int middle = tunnel[4] + (tunnel[9] - tunnel[4] >> 1);
		// 6 rides back towards the start of the path, where the tunnel is
		GameRunner.set("keyControls", 1);
		GameRunner.display().keyPressed(54);
		GameRunner.waitFor("the tunnel's wall", new GameRunner.Condition() {
			public boolean holds() throws Exception {
				return GameRunner.getInt("obstacleBlocked") == 1;
			}
		});
		// Over 25 frames of 40 ms, about a second of holding the key, the player never gets past
		// the tunnel's middle.
		for (int frame = 0; frame < 25; frame++) {
			assertTrue(GameRunner.getInt("closestDistance") > middle);
			GameRunner.sleep(40);
		}
		GameRunner.display().keyReleased(54);
	}

	// a straight track of 120 tiles runs longer than the route points hold:
	// the route is built up to its last point
	@Test
	public void c_aLongTrackFillsItsRoutePoints() throws Exception {
		quitToMainMenu();
		// Four ints per tile, so 120 tiles fill 480 entries, the segmentCount set below.
		int[] track = ((int[][]) GameRunner.get("segments"))[0];
		for (int tile = 0; tile < 120; tile++) {
			track[tile * 4] = 0;
			track[tile * 4 + 1] = tile * 16;
			track[tile * 4 + 2] = 80;
			track[tile * 4 + 3] = 0;
		}
		((int[]) GameRunner.get("segmentCount"))[0] = 480;
		// The game's classes come from its own class loader. buildTrackPath is static and takes
		// the track index.
		GameRunner.game.getClassLoader().loadClass("RaceScene")
				.getMethod("buildTrackPath", int.class).invoke(null, 0);
		assertEquals(512, ((int[]) GameRunner.get("routeCounts"))[0]);
	}
}

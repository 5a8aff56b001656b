import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Two paths joined by a link (lv6, the lungs), and a tunnel the player cannot
// pass (lv4, the ears).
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
		int[] link = (int[]) GameRunner.get("bufferTable");
		int[][] route = (int[][]) GameRunner.get("routePoints");
		assertEquals(4, GameRunner.getInt("linkCount"));
		assertTrue(link[0] == 0 && link[2] == 1);
		GameRunner.set("closestDistance", link[1] << 15);
		int dx = route[1][link[3]] - route[0][link[1]];
		int dy = route[1][link[3] + 1] - route[0][link[1] + 1];
		int towards = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? GameRunner.RIGHT
				: GameRunner.LEFT) : (dy > 0 ? GameRunner.DOWN : GameRunner.UP);
		GameRunner.hold(towards, 600);
		GameRunner.waitFor("the other path", new GameRunner.Condition() {
			public boolean holds() throws Exception {
				return GameRunner.getInt("currentPath") == 1;
			}
		});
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
		assertEquals(10, GameRunner.getInt("eventCount"));
		int middle = tunnel[4] + (tunnel[9] - tunnel[4] >> 1);
		// 6 rides back towards the start of the path, where the tunnel is
		GameRunner.set("sfxOn", 1);
		GameRunner.display().keyPressed(54);
		GameRunner.waitFor("the tunnel's wall", new GameRunner.Condition() {
			public boolean holds() throws Exception {
				return GameRunner.getInt("obstacleBlocked") == 1;
			}
		});
		for (int frame = 0; frame < 25; frame++) {
			assertTrue(GameRunner.getInt("closestDistance") > middle);
			GameRunner.sleep(40);
		}
		GameRunner.display().keyReleased(54);
	}
}

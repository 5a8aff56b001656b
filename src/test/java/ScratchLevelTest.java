import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Method;

import org.junit.Test;
import org.microemu.device.DeviceFactory;

// throwaway: loads every level in the running game and checks routes, tunnels, links, cells
public class ScratchLevelTest {

	static {
		try {
			java.util.Properties pr = new java.util.Properties();
			pr.load(new java.io.FileReader("/work/tmp/levels/mode.properties"));
			for (String k : pr.stringPropertyNames())
				System.setProperty(k, pr.getProperty(k));
		} catch (Exception e) {
		}
	}

	static PrintWriter log;

	static int[] ia(String n) throws Exception {
		return (int[]) GameRunner.get(n);
	}

	static int[][] iaa(String n) throws Exception {
		return (int[][]) GameRunner.get(n);
	}

	static void p(String s) {
		System.out.println(s);
		log.println(s);
		log.flush();
	}

	static BufferedImage awt(Object lcduiImage) throws Exception {
		Object img = lcduiImage;
		Method m = img.getClass().getMethod("getImage");
		m.setAccessible(true);
		java.awt.Image a = (java.awt.Image) m.invoke(img);
		BufferedImage b = new BufferedImage(a.getWidth(null), a.getHeight(null), BufferedImage.TYPE_INT_RGB);
		b.getGraphics().drawImage(a, 0, 0, null);
		return b;
	}

	static void shot(String name) throws Exception {
		Object di = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		BufferedImage b = awt(di);
		BufferedImage big = new BufferedImage(b.getWidth() * 3, b.getHeight() * 3, BufferedImage.TYPE_INT_RGB);
		big.getGraphics().drawImage(b, 0, 0, b.getWidth() * 3, b.getHeight() * 3, null);
		javax.imageio.ImageIO.write(big, "png", new File("/work/tmp/levels/shots/" + name + ".png"));
	}

	static void map(String name) throws Exception {
		BufferedImage m = awt(GameRunner.get("bufferImage"));
		int pad = 160, sc = 2;
		BufferedImage b = new BufferedImage((m.getWidth() + 2 * pad) * sc, (m.getHeight() + 2 * pad) * sc,
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g = b.createGraphics();
		g.scale(sc, sc);
		g.setColor(new Color(60, 60, 60));
		g.fillRect(0, 0, b.getWidth(), b.getHeight());
		g.drawImage(m, pad, pad, null);
		int[][] rp = iaa("routePoints");
		int[] rc = ia("routeCounts");
		int paths = GameRunner.getInt("pathCountTotal");
		Color[] pc = { Color.WHITE, Color.CYAN };
		for (int p = 0; p < paths; p++) {
			g.setColor(pc[p]);
			for (int i = 0; i < rc[p]; i += 2)
				g.fillRect(pad + rp[p][i], pad + rp[p][i + 1], 1, 1);
		}
		int[][] cx = iaa("cellX"), cy = iaa("cellY"), ck = iaa("cellKind");
		int[] cc = ia("cellCount");
		Color[] kc = { Color.RED, Color.BLUE, Color.GREEN, Color.ORANGE, Color.MAGENTA, Color.WHITE, Color.YELLOW };
		for (int p = 0; p < paths; p++)
			for (int i = 0; i < cc[p]; i++) {
				if (cx[p][i] == -30 && cy[p][i] == -30)
					continue;
				g.setColor(kc[ck[p][i] % 7]);
				g.drawOval(pad + cx[p][i] - 6, pad + cy[p][i] - 6, 12, 12);
			}
		int[] bt = ia("bufferTable");
		int lc = GameRunner.getInt("linkCount");
		g.setColor(Color.YELLOW);
		for (int i = 0; i < lc; i += 2)
			g.drawRect(pad + rp[bt[i]][bt[i + 1]] - 2, pad + rp[bt[i]][bt[i + 1] + 1] - 2, 4, 4);
		g.setColor(Color.RED);
		g.drawRect(pad, pad, m.getWidth(), m.getHeight());
		g.setColor(Color.GREEN);
		g.drawRect(pad - GameRunner.getInt("cameraX"), pad - GameRunner.getInt("cameraY"), 132, 176);
		javax.imageio.ImageIO.write(b, "png", new File("/work/tmp/levels/shots/" + name + "-map.png"));
	}

	static void longRun() throws Exception {
		new File("/work/tmp/levels/shots").mkdirs();
		log = new PrintWriter(new java.io.FileWriter("/work/tmp/levels/long.log"));
		GameRunner.startToMainMenu();
		int[][] specs = { { 0, 0, 0 }, { 0, 1, 1 }, { 1, 0, 2 }, { 2, 0, 3 }, { 3, 1, 0 }, { 4, 0, 1 }, { 5, 1, 2 },
				{ 6, 0, 3 } };
		String only = System.getProperty("levels", "12345678");
		int fast = Integer.getInteger("fast", 3);
		for (int li = 0; li < specs.length; li++) {
			if (only.indexOf('1' + li) < 0)
				continue;
			int[] s = specs[li];
			String name = "lv" + (li + 1);
			int[] hints = ia("hintShown");
			for (int i = 0; i < hints.length; i++)
				hints[i] = 1;
			GameRunner.set("organIndex", s[0]);
			GameRunner.set("stageIndex", s[1]);
			GameRunner.set("bodyRegion", s[2]);
			GameRunner.call("startLevel");
			GameRunner.call("setScreen", 2);
			p("== long " + name);
			int paths = GameRunner.getInt("pathCountTotal");
			boolean switched = false;
			for (int k = 0; k < 240; k++) {
				int[] sf = ia("speedFactor");
				sf[0] = fast;
				sf[1] = fast;
				GameRunner.sleep(250);
				int pk = GameRunner.getInt("popupKind");
				int cp = GameRunner.getInt("currentPath");
				int cd = GameRunner.getInt("closestDistance");
				int[] bt = ia("bufferTable");
				if (System.getProperty("link") != null && !switched && GameRunner.getInt("linkCount") > 0 && pk == 0
						&& GameRunner.getInt("bannerKind") == 0) {
					// put the player on the link's first end and press toward the other
					GameRunner.set("closestDistance", (bt[1] >> 1) << 16);
					GameRunner.sleep(200);
					int[][] rp = iaa("routePoints");
					p("  link: player at " + GameRunner.getInt("avatarX") + "," + GameRunner.getInt("avatarY")
							+ " link end " + rp[bt[0]][bt[1]] + "," + rp[bt[0]][bt[1] + 1]);
					GameRunner.hold(rp[bt[2]][bt[3] + 1] > rp[bt[0]][bt[1] + 1] ? GameRunner.DOWN : GameRunner.UP, 400);
					GameRunner.sleep(800);
					p("  link: currentPath now " + GameRunner.getInt("currentPath") + " closestDistance "
							+ GameRunner.getInt("closestDistance") / 65536.0 + " player " + GameRunner.getInt("avatarX")
							+ "," + GameRunner.getInt("avatarY"));
					shot(name + "-link");
					switched = true;
				}
				int[][] cx = iaa("cellX"), cy = iaa("cellY");
				if (k % 4 == 0 || pk != 0)
					p("  t" + k / 4.0 + " popup " + pk + " screen " + GameRunner.screen() + " frame "
							+ GameRunner.getInt("frameCount") + " head0 " + (head(0) / 65536.0) + " at " + cx[0][0]
							+ "," + cy[0][0] + (paths > 1 ? " head1 " + (head(1) / 65536.0) : "") + " path " + cp
							+ " player pos " + cd / 65536.0 + " at " + GameRunner.getInt("avatarX") + ","
							+ GameRunner.getInt("avatarY") + " cells left " + GameRunner.getInt("cellsLeft")
							+ " exit0 " + ia("pathExit")[0] / 65536.0);
				if (k % 8 == 4)
					shot(name + "-long" + k / 4);
				if (pk == 3 || GameRunner.screen() != 2)
					break;
			}
			shot(name + "-end");
			map(name + "-end");
		}
		log.close();
	}

	static int head(int path) throws Exception {
		return iaa("cellPos")[path][0];
	}

	@Test
	public void levels() throws Exception {
		if (System.getProperty("mode", "check").equals("long")) {
			longRun();
			return;
		}
		new File("/work/tmp/levels/shots").mkdirs();
		log = new PrintWriter(new java.io.FileWriter("/work/tmp/levels/scratch.log"));
		GameRunner.startToMainMenu();
		int[][] specs = { { 0, 0, 0 }, { 0, 1, 1 }, { 1, 0, 2 }, { 2, 0, 3 }, { 3, 1, 0 }, { 4, 0, 1 }, { 5, 1, 2 },
				{ 6, 0, 3 } };
		String only = System.getProperty("levels", "12345678");
		for (int li = 0; li < specs.length; li++) {
			if (only.indexOf('1' + li) < 0)
				continue;
			int[] s = specs[li];
			String name = "lv" + (li + 1);
			int[] hints = ia("hintShown");
			for (int i = 0; i < hints.length; i++)
				hints[i] = 1;
			GameRunner.set("organIndex", s[0]);
			GameRunner.set("stageIndex", s[1]);
			GameRunner.set("bodyRegion", s[2]);
			GameRunner.call("startLevel");
			GameRunner.call("setScreen", 2);
			p("== " + name + " organ " + s[0] + " stage " + s[1] + " region " + s[2] + " file "
					+ ((String[][]) GameRunner.classField("FrameTable", "organLevels"))[s[0]][s[1]]);
			int paths = GameRunner.getInt("pathCountTotal");
			int[][] rp = iaa("routePoints");
			int[] rc = ia("routeCounts");
			int mw = GameRunner.getInt("mapWidth"), mh = GameRunner.getInt("mapHeight");
			p("paths " + paths + " map " + mw + "x" + mh + " segmentCount " + ia("segmentCount")[0] + "/"
					+ ia("segmentCount")[1] + " speed " + ia("speed")[0] + "/" + ia("speed")[1] + " baseCells "
					+ ia("baseCells")[0] + "/" + ia("baseCells")[1] + " startOffset " + ia("startOffset")[0] + "/"
					+ ia("startOffset")[1]);
			for (int p = 0; p < paths; p++) {
				int n = rc[p] / 2;
				int min = 99, max = 0, bad = 0;
				for (int i = 1; i < n; i++) {
					int dx = rp[p][2 * i] - rp[p][2 * i - 2], dy = rp[p][2 * i + 1] - rp[p][2 * i - 1];
					int d2 = dx * dx + dy * dy;
					min = Math.min(min, d2);
					max = Math.max(max, d2);
					if (d2 > 64 || d2 < 25)
						bad++;
				}
				int lastBad = 0;
				for (int i = 1; i < n - 1; i++) {
					int dx = rp[p][2 * i] - rp[p][2 * i - 2], dy = rp[p][2 * i + 1] - rp[p][2 * i - 1];
					if (dx * dx + dy * dy < 25)
						lastBad = i;
				}
				p(" path " + p + ": points " + n + " first (" + rp[p][0] + "," + rp[p][1] + ") last ("
						+ rp[p][2 * n - 2] + "," + rp[p][2 * n - 1] + ") step^2 min " + min + " max " + max
						+ " off-steps " + bad + " (last short step at " + lastBad + ") entry "
						+ (ia("pathEntry")[p] / 65536.0) + " exit " + (ia("pathExit")[p] / 65536.0)
						+ " on-map length px " + (int) ((ia("pathExit")[p] - ia("pathEntry")[p]) / 65536.0 * 8));
			}
			int ec = GameRunner.getInt("eventCount");
			int[] od = ia("obstacleData");
			StringBuilder sb = new StringBuilder(" eventCount " + ec + ":");
			for (int i = 0; i < ec; i += 5)
				sb.append(" [type " + od[i] + " path " + od[i + 1] + " box " + od[i + 2] + "," + od[i + 3] + " pos "
						+ (od[i + 4] / 65536.0) + "]");
			p(sb.toString());
			int lc = GameRunner.getInt("linkCount");
			int[] bt = ia("bufferTable");
			sb = new StringBuilder(" linkCount " + lc + " pathLength " + GameRunner.getInt("pathLength") + ":");
			for (int i = 0; i < lc; i += 2)
				sb.append(" (path " + bt[i] + " idx " + bt[i + 1] + " = " + rp[bt[i]][bt[i + 1]] + ","
						+ rp[bt[i]][bt[i + 1] + 1] + ")");
			p(sb.toString());
			p(" totalCells " + GameRunner.getInt("totalCells") + " cellCount " + ia("cellCount")[0]);
			// let it run; dismiss popups
			long t0 = System.currentTimeMillis();
			int f0 = GameRunner.getInt("frameCount");
			int[] h0 = { head(0), paths > 1 ? head(1) : 0 };
			for (int k = 0; k < 8; k++) {
				GameRunner.sleep(1000);
				if (GameRunner.getInt("popupKind") > 0)
					GameRunner.press(GameRunner.SOFT_LEFT);
				int[][] cx = iaa("cellX"), cy = iaa("cellY");
				p("  t" + k + " popup " + GameRunner.getInt("popupKind") + " banner " + GameRunner.getInt("bannerKind")
						+ " screen " + GameRunner.screen() + " head0 " + (head(0) / 65536.0) + " at " + cx[0][0] + ","
						+ cy[0][0] + (paths > 1 ? " head1 " + (head(1) / 65536.0) + " at " + cx[1][0] + "," + cy[1][0] : "")
						+ " player " + GameRunner.getInt("avatarX") + "," + GameRunner.getInt("avatarY") + " cells left "
						+ GameRunner.getInt("cellsLeft"));
				if (k == 3) {
					shot(name + "-a");
					map(name + "-a");
				}
			}
			int f1 = GameRunner.getInt("frameCount");
			long t1 = System.currentTimeMillis();
			p(" fps " + (f1 - f0) * 1000.0 / (t1 - t0) + " head0 moved " + (head(0) - h0[0]) / 65536.0 * 8 + " px");
			shot(name + "-b");
			map(name + "-b");
		}
		log.close();
	}
}

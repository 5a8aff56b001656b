/*
 * Runs the whole game on one full-screen canvas. waitFrame requests a repaint and sleeps, paint
 * passes each frame to drawScreen, and drawScreen switches on the static screenState to draw the
 * splash, menu, body-map, race, tally or name-entry screen and to act on key flags set by
 * keyPressed and keyReleased. Nearly all state is static and shared with RaceScene and FrameTable.
 * A race frame moves cells along fixed-point route positions in updateCells, marks and scores a
 * matching run in findMatches and scoreHit, and deletes it in removeMatches. Text needs loadBabble
 * before readWord, and syncRecords keeps scores and progress in one 128-byte record.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas
    implements FrameTable
{
    /**
     * Shown on the second credits line after a "V", in place of that line of the credits text.
     */
    static String versionText = "";
    /**
     * Stays -1 until a language is picked. The end of loading goes to the language menu while it
     * is -1; otherwise it loads that language file and goes straight to the sound prompt.
     */
    public int languageIndex = -1;
    /**
     * Set to the number of language names in the constructor and used as the item count of the
     * language menu.
     */
    public int pageIndex = 0;
    /**
     * Twice the first background tile's size, because loadLevelAssets tiles that image 2x2 into
     * the race buffer. Camera clamps, on-map checks and bonus spawning all use these bounds.
     */
    public int mapWidth = 0;
    public int mapHeight = 0;
    final String[] languageNames = { "ENGLISH", "FRANÇAIS", "DEUTSCH",
				     "ITALIANO", "ESPAÑOL" };
    /**
     * Indexed by the highlighted language row plus one, so each language's soft-key labels appear
     * in that language. Entry 0 is empty and means no label.
     */
    final String[] selectLabels = { "", "SELECT", "SÉLECT.", "AUSW.", "SELEZ.",
				    "SELEC." };
    final String[] exitLabels = { "", "EXIT", "QUITTER", "BEENDEN", "ESCI",
				  "SALIR" };
    /**
     * Maps a language menu row to a language index. With this identity order, row 2 picks locale
     * de-DE from localeCodes.
     */
    public int[] languageOrder = { 0, 1, 2, 3, 4 };
    /**
     * Wall-clock time at which the current splash screen moves on. It is set two seconds ahead
     * whenever a splash begins.
     */
    private static long splashDeadline = 0L;
    /**
     * Created in loading step 1 with this canvas. Its renderPlayer, swapCells and drawCells run
     * inside each race frame.
     */
    static RaceScene level;
    /**
     * Current screen id that drawScreen switches on; 11 is the first splash. showNotify,
     * hideNotify and a few splash branches set it directly, which skips the resets done in
     * setScreen.
     */
    public static int screenState = 11;
    /**
     * Screen to return to from the resume prompt (18) after the application was hidden or shown
     * again.
     */
    public int lastScreen = 11;
    /**
     * Loading step in screen 0. The progress bar fills 11 px per step, so step 6 fills 66 of the
     * 70 px frame.
     */
    int titleStep = 0;
    int elapsedTicks = 0;
    int cameraX = 0;
    int cameraY = 0;
    public static boolean started = false;
    public static boolean restarting = false;
    public static boolean musicPlaying = false;
    public static boolean musicWasPlaying = false;
    /**
     * Code of the last pressed key, zeroed by keyReleased. Each frame ends by clearing inputLatch
     * and fireLatch only when it is 0, so one press acts only once.
     */
    public static int keyCode = 0;
    /**
     * Name typed on the entry screen, at most 6 characters. The slot at nameLength also shows the
     * blinking candidate letter.
     */
    public static char[] nameChars = new char[6];
    public static int nameLength = 0;
    /**
     * Maximum number of cells per path and the size of every per-cell array; cellCount never grows
     * past it.
     */
    static int mapLimit = 70;
    /**
     * Lines cached by wrapText. Setting it to null makes the next draw rewrap, which setScreen and
     * requestPopup do so a new screen or popup never shows stale lines.
     */
    private static Vector textLines = null;
    public static int heldDirection = 512;
    private static long nowMillis = 0L;
    /**
     * Non-zero while play is paused by a popup or an interruption. Resuming adds the time since it
     * to playMillis and zeroes it, and drawAvatar skips the hit flash while it is set.
     */
    public static long sessionStart = 0L;
    private static long playMillis = 0L;
    /**
     * Reset to 2000000 at each level start. updateObstacles snaps it past obstacle spans, and
     * scoreHit raises the multiplier when it lies in the last tenth of the current path.
     */
    public static int closestDistance = 4;
    public static int currentPath = 0;
    public static int playerCell = 4;
    public static int pathSwitch = -1;
    public static int obstacleBlocked = -1;
    /**
     * Frames left in the ring flash started after a scored hit. It starts at 75 frames, and each
     * of those frames also adds one to multiplier.
     */
    private static long flashTimer = 0L;
    /**
     * Reset to 1 at the start of every race frame, before drawAvatar and findMatches run. A score
     * made while the flash shows therefore uses 2, and uses 3 when it is also near the exit.
     */
    private static int multiplier = 1;
    /**
     * Set in updateCells when any cell on the path is more than six spacings past the exit. That
     * switches spawning from appending cells to shifting the queue.
     */
    private static boolean overflowFlag = false;
    public static boolean tapBlocked = false;
    public static boolean tapHandled = false;
    public static int defaultSpeedRef = 20480;
    public static int defaultSpeed = defaultSpeedRef;
    public static long boostDelay = 0L;
    public static int coastFrames = 0;
    public static int rideDirection = 0;
    public static int avatarX = 0;
    public static int avatarY = 0;
    private static int spinVelocity = 0;
    private static int spinIndex = 0;
    public static int avatarSize = 38;
    private static int bannerTimer = 0;
    private static int bannerOffset = 0;
    private static int blinkTimer = 0;
    static int inputLatch = 0;
    static int inputConsumed = 0;
    static int menuLatch = 0;
    static int switchKeyHeld = 0;
    static int fireLatch = 0;
    /**
     * Per-degree trig tables built by loadTables from a quarter-wave table. Index 0..359 holds
     * FrameTable.sineTable values, mirrored and negated by quadrant.
     */
    static short[] cosTable = new short[360];
    static short[] sinTable = new short[360];
    /**
     * Expanded run-length angle table used by angleBetween, indexed by a component ratio times
     * 1000. loadLevelAssets drops it while building the background and rebuilds it afterwards.
     */
    static byte[] arcTable = new byte[1002];
    static boolean swapActive = false;
    /**
     * Eight floating messages. Slots 0-3 hold worded messages that drift up, slots 4-7 hold score
     * numbers that drift down, and kind 0 marks a free slot.
     */
    static int[] messageKind = new int[8];
    static int[] messageLife = new int[8];
    static int[] messageX = new int[8];
    static int[] messageY = new int[8];
    static String[] messageText = new String[8];
    static int soundOn = 0;
    static int keyControls = 0;
    static boolean fromPause = false;
    static boolean levelDone = false;
    static boolean mapPause = false;
    static boolean demoFromMenu = false;
    static boolean confirmOverwrite = false;
    static int creditsScroll = 10;
    static int textScroll = 10;
    static int popupSlide = -1;
    static int hintsOn = 1;
    static int popupKind = 0;
    static int popupState = 0;
    static int popupUpdated = 0;
    static int introStep = 0;
    static long popupCooldown = 0L;
    /**
     * One flag per hint kind. requestPopup sets the flag, so a hint of kind 8 or less shows at
     * most once per game, and the flags are saved with the record.
     */
    static int[] hintShown = new int[12];
    static int slotCount = 8;
    static int[] slotFlags = new int[slotCount];
    /**
     * Four ints per link entry, at the same index as the entry in linkData: the path and
     * route-point index nearest the link's start, then the same for its end.
     */
    static int[] linkTargets = new int[32];
    static int linkCount = 0;
    /**
     * Entries of four ints starting with a kind and an x, y position; startLevel reads kinds 37
     * and 36 as links.
     */
    static int[] linkData = new int[65];
    static int linkDataSize = 0;
    /**
     * Two groups of four offsets (start x, start y, end x, end y) added to a link's position. The
     * first group is for kind 37, the second for kind 36.
     */
    int[] linkOffsets = { 0, 3, 17, 3, 3, 0, 3, 17 };
    /**
     * Entries of five ints: kind, path, x, y, and the route position startLevel finds for it.
     * updateObstacles reads two consecutive entries as the start and end of one obstacle.
     */
    static int[] obstacleData = new int[65];
    static int obstacleDataSize = 0;
    /**
     * Spare lives. Play continues while it is 0 or more, and the HUD shows at most 4 icons. Losing
     * with 0 left makes it -1, which ends the game.
     */
    static int lives = 2;
    /**
     * Current organ in FrameTable.organLevels; stageIndex picks the level file within that organ's
     * row.
     */
    static int organIndex = 0;
    static int highlightOrgan = 0;
    static int stageIndex = 0;
    static int gameSaved = 0;
    static int listOffset = 0;
    boolean freePlay = false;
    /**
     * Region 0..3 of FrameTable.regionOrgans, and the slot within that region's organ list.
     * advanceStage walks them in order and wraps region 3 back to 0.
     */
    static int bodyRegion = 0;
    static int regionSlot = 0;
    static int loadedRegion = 0;
    /**
     * Number of organs offered in the level-select list. Saving raises it, and completing the last
     * stage of organ 13 sets it to 14.
     */
    static int organsUnlocked = 0;
    static int switchFromX;
    static int switchFromY;
    static int switchToX;
    static int switchToY;
    static int switchPath;
    static int switchPos;
    static int switchProgress;
    /**
     * Counts every drawn frame. Its low bits drive blinking; for example, (frameCount & 7) < 4
     * shows something for 4 frames out of 8.
     */
    static int frameCount = 0;
    /**
     * Per path: 0 when no run is pending, 1 while a matched run blinks, and 2 or 3 once
     * removeMatches has cut the run out while cells ahead are still falling back into the gap.
     */
    static int[] matchState = new int[] { 0, 0 };
    static int[] matchStart = new int[] { 0, 0 };
    static int[] matchEnd = new int[] { 0, 0 };
    static int[] altStart = new int[] { 0, 0 };
    static int[] altEnd = new int[] { 0, 0 };
    /**
     * comboStage stays 1 after a match until a frame finds no match, so a run formed right after
     * another counts as a second-stage hit. comboBonus is 3 when scanAlternatives found a second
     * run at the same time, which multiplies points by 4.
     */
    static int comboStage = 0;
    static int comboActive = 0;
    static int comboBonus = 0;
    static int wildBonus = 0;
    static int comboReset = 0;
    static long tallyTime = 0L;
    static int tallyStep = 0;
    static int tallyRemaining = 0;
    /**
     * scores[0..2] count first-stage, second-stage and combo hits, scores[3] collects bonus points
     * and scores[4] holds the running total. bonusScores[0..2] hold each hit kind's points, which
     * are summed into scores[3] at the tally.
     */
    static int[] scores = new int[5];
    static int[] bonusScores = new int[5];
    /**
     * Kind of centre banner: 1 game over, 2 level cleared, 3 life lost, 4 level intro, 0 none.
     * bannerTicks counts its frames down, bannerSize grows the bar to 60, and bannerPhase orders
     * the intro banner's three texts.
     */
    static int bannerKind = 0;
    static int bannerPhase = 0;
    static long bannerTicks = 0L;
    static int bannerSize = 0;
    static int bannerSpeed = 4;
    static long titleDeadline = 0L;
    static long nameDoneTime = 0L;
    static long nameErrorTime = 0L;
    static long savedTime = 0L;
    static long noticeTime = 0L;
    static int noticeKind = 0;
    static long lifeBonusTime = 0L;
    static boolean fromNameEntry = false;
    static boolean resumeFromMap = false;
    static int highlightRank = -1;
    /**
     * Highlighted row for each screen id, so returning to a menu keeps its selection unless
     * setScreen resets it.
     */
    static int[] menuSelection = new int[48];
    /**
     * Set by drawMenuPanel every frame: menuChoice to the row chosen this frame, and menuBack to 0
     * when the back key was pressed. Both are -1 otherwise.
     */
    static int menuChoice = -1;
    static int menuBack = -1;
    static int highlightGrow = 0;
    static int[][] columnOffsets = new int[2][24];
    /**
     * Horizontal position of each carousel letter on the name screen, in 8.8 fixed point, wrapping
     * within letter count times 20 px.
     */
    public static int[] letterPositions = new int[FrameTable.letterTable.length];
    int revealLine = 0;
    public static int accentIndex = -1;
    /**
     * One flag per organ, set to 1 once all its stages are cleared. It is saved with the record
     * and drawn as green dots on the body map.
     */
    static int[] organsDone = new int[FrameTable.organLevels.length];
    static Random random = new Random();
    public static Image avatarImage;
    public static Image hudImage;
    public static Image cellsImage;
    public static Image titleImage;
    public static Image pathsImage;
    private static Image bodyMapImage;
    private static Image organsImage;
    private static Image backgroundImage;
    private static Image[] backgroundImages = new Image[4];
    private static Image[] cellImages = new Image[4];
    private static Image logoImage;
    private static Image brandImage;
    private static Image[] headImages = new Image[4];
    private static Image[] iconImages = new Image[3];
    private static int headIndex = 0;
    private static Image sbuyImage;
    /**
     * Route position of each cell per path. The high 16 bits index a route point and the low 16
     * bits are the fraction towards the next, so 0x18000 is halfway between points 1 and 2.
     */
    public static int[][] cellPos = new int[2][mapLimit];
    static int[][] cachedPath = new int[2][512];
    static int[] pathOffsets = new int[] { 0, 0 };
    /**
     * Route points stored as x, y pairs. routeCounts holds the number of ints stored, so a route
     * of 50 points has a count of 100.
     */
    static int[][] routePoints = new int[2][512];
    static int[] routeCounts = new int[] { 0, 0 };
    static int[] segmentCount = new int[] { 0, 0 };
    /**
     * Tile entries per path, four ints each: tile frame number, x, y and one further value.
     * segmentCount holds the number of ints loaded for each path.
     */
    static int[][] segments = new int[2][512];
    /**
     * Route positions where each path first enters the map and later leaves it, found by
     * startLevel. Cells spawn relative to the entry, and a plain cell past the exit costs a life.
     */
    static int[] pathEntry = new int[2];
    static int[] pathExit = new int[2];
    static int[] cellCount = new int[] { 8, 8 };
    /**
     * Route units added to each cell per frame, equal to the level's pace times 1000. savedSpeed
     * keeps it during a freeze, speedFactor is 4 or 8 while fire is held, and speedBoost adds a
     * percentage.
     */
    static int[] speed = new int[] { 8, 8 };
    static int[] savedSpeed = new int[] { 8, 8 };
    static int[] speedFactor = new int[] { 1, 1 };
    static int[] speedBoost = new int[] { 0, 0 };
    /**
     * Percentage boost while a path's lead cell is still in the first third of its route. It
     * decays by 20 per frame once the cell is past.
     */
    static int[] catchUp = new int[] { 0, 0 };
    static int[] baseCells = new int[] { 20, 20 };
    /**
     * Level value that multiplies cellSpacing to place the first cell ahead of the entry.
     * spawnProgress accumulates movement until a new cell is due.
     */
    static int[] startOffset = new int[] { 0, 0 };
    static int[] spawnProgress = new int[] { 0, 0 };
    static int totalCells = 0;
    static int cellsLeft = 0;
    static int lastCellsLeft = 0;
    /**
     * When a path has exactly one target left, its speed grows by 5 every frame.
     */
    static int[] targetsLeft = new int[] { 0, 0 };
    /**
     * Kind whose next on-screen run findMatches removes after a star match. clearFlag asks for the
     * same with kind 0 cells.
     */
    static int[] chainKind = new int[] { 0, 0 };
    static int chainActive = 0;
    /**
     * Frames a path stays stopped after a freeze reward. Its speed is restored from savedSpeed
     * when the count reaches 0.
     */
    static long[] freezeTicks = new long[] { 0L, 0L };
    static int[] clearFlag = new int[] { 0, 0 };
    /**
     * Index of a bonus cell (kind 5) in the run being scored, or -1. When it is set, scoreHit
     * gives a random reward.
     */
    static int bonusCell = -1;
    /**
     * Number of paths in the current level, 1 or 2, set from the level file.
     */
    static int pathCount = 1;
    /**
     * Outputs of selectRouteSegment: the first tile's far end, its joining end, both tiles'
     * middles, and the second tile's far end.
     */
    static int pointX;
    static int pointY;
    static int fromX;
    static int fromY;
    static int midAX;
    static int midAY;
    static int midBX;
    static int midBY;
    static int toX;
    static int toY;
    /**
     * Per-cell state for each path, all indexed in step with cellPos. cellX and cellY are
     * recomputed from cellPos every frame.
     */
    static int[][] cellPhase = new int[2][mapLimit];
    static int[][] cellWobble = new int[2][mapLimit];
    static int[][] cellGrow = new int[2][mapLimit];
    static int[][] cellKind = new int[2][mapLimit];
    static int[][] cellX = new int[2][mapLimit];
    static int[][] cellY = new int[2][mapLimit];
    static int[][] cellPrevPos = new int[2][mapLimit];
    static int[][] cellPush = new int[2][mapLimit];
    static int[][] cellBlink = new int[2][mapLimit];
    static int[][] cellSeed = new int[2][mapLimit];
    static int[][] cellScale = new int[2][mapLimit];
    static int[] swapCellA = new int[] { 0, 0 };
    static int[] swapCellB = new int[] { 0, 0 };
    static int[] swapKindA = new int[] { 0, 0 };
    static int[] swapKindB = new int[] { 0, 0 };
    static int swapAX = 0;
    static int swapAY = 0;
    static int swapBX = 0;
    static int swapBY = 0;
    /**
     * Four floating bonus pickups: state 0 is free, 1 drifting, and 2..5 bursting after being
     * touched.
     */
    static int[] bonusX = new int[] { 0, 0, 0, 0 };
    static int[] bonusY = new int[] { 0, 0, 0, 0 };
    static int[] bonusState = new int[] { 0, 0, 0, 0 };
    /**
     * Frames until the next bonus appears. It is reset to 600..1049 whenever it runs out or a
     * popup is shown.
     */
    static long bonusTimer = 0L;
    /**
     * Gap between neighbouring cells in route units. startLevel sets 114688, which is 1.75 route
     * steps (1.75 x 65536).
     */
    static int cellSpacing;
    /**
     * Holds the race background tiled 2x2 with the path tiles drawn over it; drawBackground draws
     * it at the camera offset.
     */
    Image bufferImage = null;
    /**
     * Graphics that menus and the race draw through. It is set to the Graphics passed to paint at
     * the end of loading and again on every race frame.
     */
    Graphics bufferGraphics = null;
    static Screen soundPlayer;
    static Progress progressData;
    /**
     * Position within the row of FrameTable.eventScripts being shown. Entries from index 3 come in
     * pairs of popup kind and head index, so popupStep starts at 3 and moves by 2.
     */
    int popupStep = 0;
    int popupIndex = 0;
    String statusText = "";
    /**
     * The 128-byte save record that syncRecords writes and reads.
     */
    public byte[] saveBytes = new byte[128];
    public RecordStore recordStore = null;
    char[] charScratch;
    /**
     * Modes for syncRecords: 0 reads the record when one exists, 1 always writes.
     */
    public static int startupMode = 0;
    public static int startOption = 1;
    public boolean leftKey = false;
    public boolean rightKey = false;
    public boolean upKey = false;
    public boolean downKey = false;
    public boolean fireKey = false;
    public boolean selectKey = false;
    public boolean confirmKey = false;
    public boolean starKey = false;
    public boolean backKey = false;
    /**
     * True unless the application property check in checkDemo passes. In demo mode, game over and
     * level clear lead to the demo screen instead of the tally.
     */
    public static boolean demoMode = false;
    public static boolean hasPurchase = false;
    public static boolean menuBuy = false;
    public static boolean exitBuy = false;
    /**
     * Time after which the exit buy screen closes by itself; 0 means there is no deadline.
     */
    public static long buyDeadline = 0L;
    public static boolean buyActive = false;
    public static String purchaseUrl;
    public static String buyLabel;
    static byte[] babbleBytes;
    static byte languageCode = 0;
    protected static DataInputStream babbleStream;
    /**
     * Locale suffixes used for the language file name and for the purchase URL and label
     * properties, in menu order.
     */
    public static final String[] localeCodes = { "en-GB", "fr-FR", "de-DE",
						 "it-IT", "es-ES" };
    
    static {
	// Created once before any canvas, so the sound calls made by the first screens find the player
	// ready.
	soundPlayer = new Screen();
	progressData = new Progress();
    }
    
    public GameScreen() {
	// Passing false keeps key events flowing to keyPressed and keyReleased, which all input here
	// relies on.
	super(false);
	setFullScreenMode(true);
	pageIndex = languageNames.length;
    }
    
    // interface with the app manager
    protected final void showNotify() {
	if (!started) {
	    started = true;
	    splashDeadline = System.currentTimeMillis() + 2000L;
	} else {
	    // Keeps the interrupted screen, unless this is a second interruption while already on the
	    // resume prompt, so resuming still returns to the real screen.
	    if (screenState != 18)
		lastScreen = screenState;
	    // The opening splashes (11, 36), loading (0) and the language menu (40) carry on
	    // untouched. The race and the pause screen go to the pause menu (4); anything else goes to
	    // the resume prompt (18).
	    if (screenState != 40 && screenState != 0 && screenState != 11
		&& screenState != 36) {
		if (screenState != 2 && screenState != 4)
		    screenState = 18;
		else
		    screenState = 4;
	    }
	    // Starts the paused-time clock so that the later resume can add this gap to playMillis.
	    if (sessionStart == 0L)
		sessionStart = System.currentTimeMillis();
	}
    }
    
    /**
     * Writes the record with restarting set. High scores, controls, the unlocked count and hint
     * flags are stored, while the progress bytes and organ flags keep what saveBytes already held.
     */
    public final void restart() {
	restarting = true;
	syncRecords(startOption);
    }
    
    protected final void hideNotify() {
	// Music resumes after the interruption only if it was playing; otherwise the remembered sound
	// is cleared.
	musicWasPlaying = musicPlaying;
	if (!musicWasPlaying)
	    Screen.currentSound = -1;
	soundPlayer.stopMusic();
	soundPlayer.stopSounds();
	pauseMusic();
	// Same redirection as showNotify, so whichever notification arrives, the game comes back
	// paused.
	if (screenState != 18)
	    lastScreen = screenState;
	if (screenState != 40 && screenState != 0 && screenState != 11
	    && screenState != 36) {
	    if (screenState != 2 && screenState != 4)
		screenState = 18;
	    else
		screenState = 4;
	}
	if (sessionStart == 0L)
	    sessionStart = System.currentTimeMillis();
    }
    
    public final void paint(Graphics graphics) {
	drawScreen(graphics);
    }
    
    /**
     * Paces the loop with a 40 ms sleep per frame. Every timer counted in frames (flashTimer,
     * freezeTicks, bannerTicks, bonusTimer) runs at this rate.
     */
    public final void waitFrame() {
	repaint();
	try {
	    Thread.sleep(40L);
	    Thread.yield();
	} catch (Exception error) {
	}
    }
    
    /**
     * Each call is one frame: it draws the current screen, handles that screen's input and
     * switches screens. The tail resets input latches and counts the frame.
     */
    private void drawScreen(Graphics graphics) {
	nowMillis = System.currentTimeMillis();
	switch (screenState) {
	// Loading. The first pass only loads the title and reads the saved record. Each later pass
	// runs one loading step, so the progress bar redraws between steps.
	case 0:
	    if (titleImage == null) {
		try {
		    titleImage = Image.createImage("/title.png");
		    syncRecords(startupMode);
		} catch (Exception error) {
		}
		break;
	    }
	    graphics.setColor(0);
	    graphics.fillRect(0, 0, 132, 176);
	    graphics.drawImage(titleImage, 132 - titleImage.getWidth() >> 1,
			       176 - titleImage.getHeight() >> 1, 0);
	    graphics.setColor(16776960);
	    graphics.drawRect(31, 171, 70, 4);
	    graphics.setColor(16711680);
	    graphics.fillRect(32, 172, 11 * titleStep, 3);
	    if (titleStep == 0)
		titleStep++;
	    else {
		try {
		    switch (titleStep) {
		    case 1:
			// Builds the trig and angle tables and scales the map points once; passing true again
			// would scale them a second time.
			loadTables(true);
			backgroundImages[0]
			    = Image.createImage("/bg00.png");
			// The map is twice the tile's size because the race background tiles it 2x2. The tile
			// is dropped right after measuring.
			mapWidth = backgroundImages[0].getWidth() * 2;
			mapHeight = backgroundImages[0].getHeight() * 2;
			backgroundImages[0] = null;
			loadIcons();
			level = new RaceScene(this);
			break;
		    case 2:
			for (int cell = 3; cell < 4; cell++)
			    cellImages[cell] = Image.createImage
						   ("/biocell" + cell
						    + ".png");
			break;
		    // Step 3 has no case and does nothing, but the bar still advances one step.
		    case 4:
			Image.createImage("/mscope.png");
			break;
		    case 5:
			soundPlayer.attach(progressData);
			soundPlayer.load();
			break;
		    }
		} catch (Exception exception) {
		}
		titleStep++;
		// After step 5 loading is done, and menus draw straight to the screen Graphics from now
		// on.
		if (titleStep == 6) {
		    bufferGraphics = graphics;
		    bufferGraphics.setColor(0);
		    bufferGraphics.fillRect(0, 0, 132, 176);
		    elapsedTicks = 0;
		    avatarX = 40;
		    avatarY = 40;
		    if (languageIndex == -1)
			setScreen(40);
		    else {
			loadBabble("language", languageIndex);
			loadBuyInfo();
			setScreen(19);
		    }
		}
	    }
	    break;
	// Title screen. It shows for three seconds from setScreen(1), then opens the main menu with
	// menuLatch set, so the key that skipped here does not also pick a menu row.
	case 1:
	    bufferGraphics.setColor(11, 21, 81);
	    bufferGraphics.fillRect(0, 0, 132, 176);
	    if (titleImage == null)
		loadTitleImage();
	    bufferGraphics.drawImage(titleImage, 132 - titleImage.getWidth() >> 1,
				     176 - titleImage.getHeight() >> 1, 0);
	    if (titleDeadline < nowMillis) {
		titleImage = null;
		setScreen(6);
		menuLatch = 1;
	    }
	    break;
	// Race frame. Order matters: cells move before they are drawn, drawAvatar adds the flash bonus
	// to multiplier before findMatches scores, and findMatches marks a run before removeMatches
	// advances its blink.
	case 2:
	    bufferGraphics = graphics;
	    drawBackground(bufferGraphics);
	    bufferGraphics.setClip(0, 0, 132, 176);
	    // The score multiplier starts from 1 each frame.
	    multiplier = 1;
	    updateCells();
	    level.renderPlayer(bufferGraphics);
	    if (swapActive)
		RaceScene.swapCells();
	    avatarSize = 38;
	    RaceScene.drawCells(bufferGraphics);
	    drawBonuses(bufferGraphics);
	    drawAvatar(bufferGraphics);
	    findMatches();
	    removeMatches();
	    drawHud(bufferGraphics);
	    if (popupKind > 0)
		drawPopup(bufferGraphics);
	    // Select pauses the game. The paused-time clock starts here if a popup has not already
	    // started it.
	    if (selectKey && inputLatch == 0) {
		inputLatch = 1;
		if (sessionStart == 0L)
		    sessionStart = System.currentTimeMillis();
		setScreen(4);
	    }
	    // With a popup shown, fire or confirm does one of four things: restarts the level after a
	    // lost life (36), goes to the tally after game over (37), steps through a scripted
	    // dialogue, or closes a plain hint.
	    if (popupKind > 0 && popupState == 1) {
		if ((fireKey || confirmKey) && inputLatch == 0) {
		    inputLatch = 1;
		    if (popupKind == 36) {
			iconImages[2] = null;
			iconImages[0] = null;
			startLevel();
			loadIcons();
		    } else if (popupKind == 37) {
			tallyTime = 0L;
			tallyStep = 0;
			setScreen(7);
		    } else if (popupStep > 0) {
			// A scripted popup moves to the next pair of popup kind and head. Past the end the
			// popup closes, and a level-end script (event 255) opens the tally.
			popupStep += 2;
			if (popupStep
			    >= FrameTable.eventScripts[popupIndex].length) {
			    popupState = 2;
			    if (FrameTable.eventScripts[popupIndex][1]
				== 255) {
				tallyTime = 0L;
				tallyStep = 0;
				setScreen(7);
			    }
			} else {
			    popupKind = FrameTable.eventScripts[popupIndex][popupStep];
			    headIndex
				= FrameTable.eventScripts[popupIndex][popupStep + 1];
			    textLines = null;
			}
		    } else
			popupState = 2;
		}
	    } else if (fireKey && fireLatch == 0) {
		// Holding fire speeds up the current path. It ends any freeze, then uses factor 8 when the
		// pace is below 4 (savedSpeed under 4000) and 4 otherwise, so pace 3 runs at 24000 per
		// frame and pace 5 at 20000.
		if (freezeTicks[currentPath] > 0L) {
		    freezeTicks[currentPath] = 0L;
		    speed[currentPath] = savedSpeed[currentPath];
		}
		if (savedSpeed[currentPath] < 4000)
		    speedFactor[currentPath] = 8;
		else
		    speedFactor[currentPath] = 4;
	    } else {
		// Without fire, both paths go back to normal speed.
		speedFactor[0] = 1;
		speedFactor[1] = 1;
	    }
	    break;
	// High-score table: eight rows 11 px apart from y 50, with the rank just entered drawn in font
	// 3.
	case 3: {
	    drawBackground(bufferGraphics);
	    if (fromNameEntry)
		menuSelection[screenState] = drawMenuPanel(bufferGraphics, 5, 0, 0,
						menuSelection[screenState], 106, 0);
	    else
		menuSelection[screenState] = drawMenuPanel(bufferGraphics, 5, 0, 0,
						menuSelection[screenState], 0, 101);
	    for (int row = 0; row < FrameTable.highScoreNames.length; row++) {
		int rowColor;
		if (highlightRank == row)
		    rowColor = 3;
		else
		    rowColor = 1;
		drawText(bufferGraphics, "" + (row + 1) + ".", 2,
			 50 + row * 11, 0, 176, rowColor);
		drawText(bufferGraphics, FrameTable.highScoreNames[row], 20,
			 50 + row * 11, 0, 176, rowColor);
		drawText(bufferGraphics,
			 "" + FrameTable.highScores[row], 80,
			 50 + row * 11, 0, 176, rowColor);
	    }
	    // After name entry, fire or confirm leaves; otherwise the back key does. Both go to the
	    // main menu and clear the highlight.
	    if ((menuBack >= 0 && !fromNameEntry) || (fromNameEntry && (fireKey || confirmKey))) {
		if (fromNameEntry)
		    setScreen(6);
		else
		    setScreen(6);
		highlightRank = -1;
		fromNameEntry = false;
	    }
	    break;
	}
	// Pause menu. From the body map it has 6 rows (text 29); in a race it has 5 (text 23).
	case 4:
	    drawBackground(bufferGraphics);
	    if (mapPause)
		menuSelection[screenState] = drawMenuPanel(bufferGraphics, 29, 0, 6,
						menuSelection[screenState], 100, 0);
	    else
		menuSelection[screenState] = drawMenuPanel(bufferGraphics, 23, 0, 5,
						menuSelection[screenState], 100, 0);
	    // Choices: 0 resume, 1 sound, 2 help, 3 hints, 4 quit (or save when paused from the map),
	    // 5 quit.
	    switch (menuChoice) {
	    case 5:
		fromPause = true;
		setScreen(10);
		inputLatch = 1;
		break;
	    case 4:
		fromPause = true;
		if (!mapPause) {
		    setScreen(10);
		    inputLatch = 1;
		} else {
		    setScreen(22);
		    inputLatch = 1;
		}
		break;
	    case 0:
		if (!mapPause) {
		    // Resuming a race adds the time spent paused to playMillis and stops the clock.
		    playMillis += (System.currentTimeMillis()
				   - sessionStart);
		    sessionStart = 0L;
		    setScreen(2);
		} else {
		    mapPause = false;
		    setScreen(9);
		}
		inputLatch = 1;
		// These latches stop the resume key from firing or acting again on the race screen.
		fireLatch = 1;
		break;
	    case 2:
		fromPause = true;
		setScreen(5);
		break;
	    case 1:
		soundOn = 1 - soundOn;
		if (soundOn == 0) {
		    soundPlayer.setMusicOn(false);
		    soundPlayer.setEffectsOn(false);
		} else {
		    soundPlayer.setMusicOn(true);
		    soundPlayer.setEffectsOn(true);
		    Screen.currentSound = -1;
		}
		break;
	    case 3:
		// Turning hints off also closes an open hint popup, which is any popup of kind 1..8.
		hintsOn = 1 - hintsOn;
		if (hintsOn == 0 && popupKind <= 8)
		    popupKind = 0;
		break;
	    }
	    break;
	// Help menu. A fifth row exists in demo mode or when buying from the menu is allowed; it leads
	// to page 44 in demo mode and page 43 otherwise.
	case 5:
	    drawBackground(bufferGraphics);
	    if (demoMode)
		menuSelection[screenState] = drawMenuPanel(bufferGraphics, 53, 0, 5,
						menuSelection[screenState], 100, 101);
	    else if (hasPurchase && !demoMode && menuBuy)
		menuSelection[screenState] = drawMenuPanel(bufferGraphics, 47, 0, 5,
						menuSelection[screenState], 100, 101);
	    else
		menuSelection[screenState] = drawMenuPanel(bufferGraphics, 47, 0, 4,
						menuSelection[screenState], 100, 101);
	    // Text pages start unscrolled.
	    textScroll = 0;
	    if (menuChoice == 0)
		setScreen(14);
	    if (menuChoice == 1)
		setScreen(16);
	    if (menuChoice == 2)
		setScreen(15);
	    if (menuChoice == 3)
		setScreen(17);
	    if (menuChoice == 4) {
		if (demoMode)
		    setScreen(44);
		else
		    setScreen(43);
	    }
	    // Back returns to the pause menu when help was opened from there.
	    if (menuBack >= 0) {
		if (fromPause) {
		    fromPause = false;
		    setScreen(4);
		} else
		    setScreen(6);
	    }
	    break;
	// Main menu. In demo mode or with a menu purchase it has 7 rows, where row 5 is the demo or
	// buy entry and row 6 exits; otherwise it has 6 rows and row 5 exits.
	case 6:
	    drawBackground(bufferGraphics);
	    if (demoMode)
		menuSelection[screenState] = drawMenuPanel(bufferGraphics, 15, 0, 7,
						menuSelection[screenState], 100, 103);
	    else if (hasPurchase && !demoMode && menuBuy)
		menuSelection[screenState] = drawMenuPanel(bufferGraphics, 7, 0, 7,
						menuSelection[screenState], 100, 103);
	    else
		menuSelection[screenState] = drawMenuPanel(bufferGraphics, 0, 0, 6,
						menuSelection[screenState], 100, 103);
	    switch (menuChoice) {
	    case 0:
		// New game resets progress before opening the play menu.
		resetLevel();
		setScreen(12);
		break;
	    case 1:
		// Reloads the record so the options show the saved values.
		syncRecords(startupMode);
		setScreen(8);
		break;
	    case 2:
		setScreen(5);
		break;
	    case 3:
		creditsScroll = 10;
		setScreen(13);
		break;
	    case 6:
		if (demoMode)
		    setScreen(23);
		else if (hasPurchase)
		    setScreen(23);
		break;
	    case 5:
		if (demoMode) {
		    setScreen(38);
		    demoFromMenu = true;
		} else if (menuBuy) {
		    buyActive = true;
		    setScreen(24);
		} else
		    setScreen(23);
		break;
	    case 4:
		setScreen(3);
		break;
	    }
	    if (menuBack >= 0)
		setScreen(23);
	    break;
	// Tally. tallyStep starts counting 1 s after entry and then every 500 ms. Row r appears at
	// step r + 2, and the menu panel appears from step 1.
	case 7: {
	    drawBackground(bufferGraphics);
	    if (tallyStep >= 1) {
		if (tallyStep > 6 && tallyRemaining == 0) {
		    if (lives < 0)
			menuSelection[screenState]
			    = drawMenuPanel(bufferGraphics, 96, 0, 0,
					    menuSelection[screenState], 102, 0);
		    else
			menuSelection[screenState]
			    = drawMenuPanel(bufferGraphics, 97, 0, 0,
					    menuSelection[screenState], 102, 0);
		} else if (lives < 0)
		    menuSelection[screenState]
			= drawMenuPanel(bufferGraphics, 96, 0, 0,
					menuSelection[screenState], 0, 0);
		else
		    menuSelection[screenState]
			= drawMenuPanel(bufferGraphics, 97, 0, 0,
					menuSelection[screenState], 0, 0);
	    }
	    int rowY = 0;
	    // The five score lines; row 4, the total, is drawn in a box.
	    for (int row = 0; row < 5 && tallyStep >= row + 2; row++) {
		if (row == 4) {
		    bufferGraphics.setColor(65535);
		    bufferGraphics.drawRect(-2, 50 + rowY - 2, 136,
					    FrameTable.fontHeights[1] + 3);
		}
		drawText(bufferGraphics, readWord(91 + row), 6,
			 50 + rowY, 0, 176, 1);
		drawText(bufferGraphics, "" + scores[row], 87,
			 50 + rowY, 0, 176, 1);
		rowY += 12;
		// After row 3, the last stage of organ 13 shows a 2500-per-life bonus line. Otherwise, an
		// extra life just earned flashes its message for six seconds.
		if (row == 3 && organIndex == 13
		    && stageIndex == FrameTable.organLevels[organIndex].length - 1) {
		    drawText(bufferGraphics,
			     readWord(99) + (lives + 1), 6,
			     50 + rowY, 0, 176, 1);
		    drawText(bufferGraphics, "" + 2500 * (lives + 1),
			     87, 50 + rowY, 0, 176, 1);
		} else if (row == 3 && lifeBonusTime > System.currentTimeMillis()
			   && (frameCount & 3) < 2)
		    drawText(bufferGraphics, readWord(98), 6,
			     50 + rowY, 0, 176, 1);
		if (row == 3)
		    rowY += 12;
	    }
	    // From step 6 the bonus moves into the total a chunk per frame: 2345 goes as 1000, 1000,
	    // 100, 100, 100, then 10 four times, then 5, ten frames in all.
	    if (tallyStep >= 6 && tallyRemaining > 0) {
		if (tallyRemaining > 1000) {
		    scores[4] += 1000;
		    tallyRemaining -= 1000;
		} else if (tallyRemaining > 100) {
		    scores[4] += 100;
		    tallyRemaining -= 100;
		} else if (tallyRemaining > 10) {
		    scores[4] += 10;
		    tallyRemaining -= 10;
		} else {
		    scores[4] += tallyRemaining;
		    tallyRemaining = 0;
		}
	    }
	    // Once the count is done, fire or confirm moves on. Free play ends on the organ's last
	    // stage, a surviving player goes to the next stage, and otherwise the game ends.
	    if (tallyStep > 6 && tallyRemaining == 0 && (fireKey || confirmKey) && inputLatch == 0) {
		if (freePlay && stageIndex == FrameTable.organLevels[organIndex].length - 1)
		    setScreen(6);
		else if (lives >= 0
			 && (organIndex != 13
			     || stageIndex != (FrameTable.organLevels[organIndex].length - 1))) {
		    // Story play goes to the save screen before the next stage; free play starts the next
		    // stage at once.
		    advanceStage();
		    if (!freePlay) {
			levelDone = true;
			setScreen(22);
		    } else {
			startLevel();
			setScreen(2);
		    }
		} else {
		    // Finishing the final organ's last stage alive unlocks all 14 organs in level select.
		    if (organIndex == 13
			&& stageIndex == FrameTable.organLevels[organIndex].length - 1
			&& lives >= 0)
			organsUnlocked = 14;
		    // A total that beats any table entry goes to name entry. Otherwise the game saves in
		    // restart mode and returns to the title.
		    if (isNewHighScore(scores[4]))
			setScreen(21);
		    else {
			restarting = true;
			syncRecords(startOption);
			resumeMusic();
			setScreen(1);
		    }
		}
		inputLatch = 1;
	    }
	    // First tally frame. A lost game scores no bonus. Otherwise hit points join scores[3], and
	    // the final stage adds 2500 per life left (lives + 1). A bonus of 5000 or more gives a
	    // life when fewer than 4 remain, except on the final stage.
	    if (tallyTime == 0L) {
		tallyTime = nowMillis + 1000L;
		if (lives < 0) {
		    scores[3] = 0;
		    tallyRemaining = 0;
		} else {
		    scores[3] = (scores[3] + bonusScores[0] + bonusScores[1] + bonusScores[2]);
		    tallyRemaining = scores[3];
		    if (organIndex == 13 && stageIndex == FrameTable.organLevels[organIndex].length - 1)
			tallyRemaining += 2500 * (lives + 1);
		    if (scores[3] >= 5000 && lives < 4
			&& (organIndex != 13
			    || stageIndex != FrameTable.organLevels[organIndex].length - 1)) {
			lives++;
			lifeBonusTime = System.currentTimeMillis() + 6000L;
		    }
		}
	    } else if (nowMillis > tallyTime) {
		tallyTime = nowMillis + 500L;
		tallyStep++;
	    }
	    break;
	}
	// Options: sound, key controls, hints and, outside demo mode, reset data. Back saves
	// everything, including progress.
	case 8:
	    drawBackground(bufferGraphics);
	    if (demoMode)
		menuSelection[screenState] = drawMenuPanel(bufferGraphics, 42, 0, 3,
						menuSelection[screenState], 100, 101);
	    else
		menuSelection[screenState] = drawMenuPanel(bufferGraphics, 42, 0, 4,
						menuSelection[screenState], 100, 101);
	    if (menuChoice == 0) {
		soundOn = 1 - soundOn;
		if (soundOn == 0) {
		    soundPlayer.setMusicOn(false);
		    soundPlayer.setEffectsOn(false);
		    pauseMusic();
		} else {
		    soundPlayer.setMusicOn(true);
		    soundPlayer.setEffectsOn(true);
		    resumeMusic();
		}
	    }
	    if (menuChoice == 1)
		keyControls = 1 - keyControls;
	    if (menuChoice == 2) {
		hintsOn = 1 - hintsOn;
		if (hintsOn == 0)
		    popupKind = 0;
	    }
	    if (menuChoice == 3)
		setScreen(41);
	    if (menuBack >= 0) {
		restarting = false;
		syncRecords(startOption);
		setScreen(6);
	    }
	    break;
	// Body map. scrollY centres the organ's point at y 88 and is clamped to the map: a point at y
	// 300 on a 352 px map gives -212, clamped to -176.
	case 9: {
	    int rowOffset = organIndex * 6;
	    int scrollY;
	    if ((scrollY = -(FrameTable.organPoints[(organIndex << 1) + 1] - 88))
		> 0)
		scrollY = 0;
	    if (scrollY < -(mapHeight - 176))
		scrollY = -(mapHeight - 176);
	    if (bodyMapImage == null)
		loadBodyMap();
	    if (backgroundImage != null)
		bufferGraphics.drawImage(backgroundImage, 0, scrollY, 0);
	    else {
		bufferGraphics.setColor(255);
		bufferGraphics.fillRect(0, 0, 132, 176);
	    }
	    // The map is revealed downwards 8 px per frame by clipping to revealLine.
	    bufferGraphics.setClip(0, 0, 132, revealLine);
	    bufferGraphics.drawImage(bodyMapImage, 0, scrollY, 0);
	    // Once the reveal passes the organ frame's bottom, the organ's picture is drawn from
	    // organsImage. Frame entries are destination x, y, source x, y, width and height.
	    if (revealLine > FrameTable.organFrames[rowOffset + 1] + FrameTable.organFrames[rowOffset + 5]
		|| revealLine >= 176) {
		bufferGraphics.setClip
		    (FrameTable.organFrames[rowOffset] + 0,
		     FrameTable.organFrames[rowOffset + 1] + scrollY,
		     FrameTable.organFrames[rowOffset + 4],
		     FrameTable.organFrames[rowOffset + 5]);
		bufferGraphics.drawImage(organsImage,
					 (FrameTable.organFrames[rowOffset]
					  - FrameTable.organFrames[rowOffset + 2] + 0),
					 (FrameTable.organFrames[rowOffset + 1]
					  - FrameTable.organFrames[rowOffset + 3]
					  + scrollY),
					 0);
		bufferGraphics.setClip(0, 0, 132, 176);
	    }
	    // Dots for this region's organs appear as the reveal passes them: done organs are green,
	    // the current or highlighted organ blinks red, and the rest are red.
	    for (int idx = 0; idx < FrameTable.organPoints.length; idx += 2) {
		if (revealLine >= FrameTable.organPoints[idx + 1] + scrollY) {
		    int listed = 0;
		    for (int member = 0;
			 member < FrameTable.regionOrgans[bodyRegion].length;
			 member++) {
			if (idx >> 1 == FrameTable.regionOrgans[bodyRegion][member])
			    listed = 1;
		    }
		    if (listed != 0) {
			bufferGraphics.setColor(0);
			if (organsDone[idx >> 1] == 1) {
			    bufferGraphics.fillArc
				(FrameTable.organPoints[idx] - 2 + 0,
				 FrameTable.organPoints[idx + 1] - 3 + scrollY, 6, 6,
				 0, 360);
			    bufferGraphics.setColor(65280);
			    bufferGraphics.fillArc
				(FrameTable.organPoints[idx] - 1 + 0,
				 FrameTable.organPoints[idx + 1] - 2 + scrollY, 4,
				 4, 0, 360);
			} else if (organIndex == idx >> 1 || highlightOrgan == idx >> 1) {
			    if ((frameCount & 7) < 4) {
				bufferGraphics.fillArc
				    (FrameTable.organPoints[idx] - 3 + 0,
				     FrameTable.organPoints[idx + 1] - 3 + scrollY, 6, 6,
				     0, 360);
				bufferGraphics.setColor(16711680);
				bufferGraphics.fillArc
				    (FrameTable.organPoints[idx] - 2 + 0,
				     FrameTable.organPoints[idx + 1] - 2 + scrollY, 4, 4,
				     0, 360);
			    }
			} else {
			    bufferGraphics.fillArc
				(FrameTable.organPoints[idx] - 3 + 0,
				 FrameTable.organPoints[idx + 1] - 3 + scrollY, 6, 6,
				 0, 360);
			    bufferGraphics.setColor(16711680);
			    bufferGraphics.fillArc
				(FrameTable.organPoints[idx] - 2 + 0,
				 FrameTable.organPoints[idx + 1] - 2 + scrollY, 4, 4,
				 0, 360);
			}
		    }
		}
	    }
	    bufferGraphics.setClip(0, 0, 132, 176);
	    // A fading band marks the reveal edge, and the untouched background is redrawn below it
	    // until the edge is past the screen.
	    if (revealLine < 196) {
		for (int band = 0; band < 8; band++) {
		    bufferGraphics.setColor(14737663 - band * 1052672);
		    bufferGraphics.fillRect(0, revealLine - band * 2, 132, 1);
		}
		bufferGraphics.setClip(0, revealLine, 132, 176);
		if (backgroundImage != null)
		    bufferGraphics.drawImage(backgroundImage, 0, 0, 0);
		revealLine += 8;
	    }
	    // The label cycles every 64 frames: 32 frames of organ name, 16 frames of organStats entry
	    // 2*organIndex, then 16 frames of the stage count. Each numeric value follows its caption.
	    int labelShift = 0;
	    int blinkPhase = frameCount & 0x3f;
	    int labelMode = 0;
	    if (blinkPhase >= 32) {
		if (blinkPhase < 48)
		    labelMode = 1;
		else
		    labelMode = 2;
	    }
	    if (labelMode >= 1) {
		drawText(bufferGraphics, readWord(74 + labelMode), 1, 2, 0, 176,
			 1);
		if (measureText(readWord(74 + labelMode), 1) > 0)
		    labelShift = measureText(readWord(74 + labelMode), 1);
	    }
	    if (labelMode == 0)
		drawText(bufferGraphics, readWord(77 + organIndex), 1, 2, 0, 176, 1);
	    if (labelMode == 1)
		drawText(bufferGraphics,
			 ("" + FrameTable.organStats[organIndex << 1]), 2 + labelShift, 2,
			 0, 176, 1);
	    if (labelMode == 2)
		drawText(bufferGraphics,
			 "" + FrameTable.organLevels[organIndex].length,
			 2 + labelShift, 2, 0, 176, 1);
	    if (resumeFromMap)
		menuSelection[screenState]
		    = drawMenuPanel(bufferGraphics, -1, 0, 0, menuSelection[screenState],
				    100, 128);
	    else
		menuSelection[screenState]
		    = drawMenuPanel(bufferGraphics, -1, 0, 0, menuSelection[screenState],
				    100, 101);
	    // Choosing starts the level with the slot flags cleared. Back returns to the pause menu
	    // when the map was opened mid-game, otherwise to the play menu.
	    if (menuChoice == 0) {
		bodyMapImage = null;
		startLevel();
		for (int slot = 0; slot < 6; slot++)
		    slotFlags[slot] = 0;
		setScreen(2);
	    } else if (menuBack >= 0) {
		if (resumeFromMap) {
		    mapPause = true;
		    setScreen(4);
		} else
		    setScreen(12);
	    }
	    break;
	}
	// Quit confirmations, where row 1 means yes. Screen 10 leaves a game from the pause menu;
	// screen 23 leaves the application from the main menu.
	case 10:
	case 23:
	    drawBackground(bufferGraphics);
	    if (screenState == 10)
		menuSelection[screenState] = drawMenuPanel(bufferGraphics, 36, 0, 2,
						menuSelection[screenState], 100, 101);
	    else
		menuSelection[screenState] = drawMenuPanel(bufferGraphics, 39, 0, 2,
						menuSelection[screenState], 100, 101);
	    if (fromPause) {
		if (menuChoice == 1) {
		    // Abandoning a game saves in restart mode, which keeps high scores and settings but
		    // not this game's progress bytes.
		    restarting = true;
		    syncRecords(startOption);
		    setScreen(6);
		    fromPause = false;
		    mapPause = false;
		}
		if (menuChoice == 0 || menuBack >= 0) {
		    setScreen(4);
		    fromPause = false;
		}
	    } else {
		mapPause = false;
		if (menuChoice == 1) {
		    // Leaving the application shows the demo screen, the buy screen with a 3 s deadline,
		    // or the closing splash.
		    if (demoMode)
			setScreen(38);
		    else if (exitBuy) {
			buyDeadline
			    = System.currentTimeMillis() + 3000L;
			setScreen(24);
		    } else {
			setScreen(20);
			splashDeadline
			    = System.currentTimeMillis() + 2000L;
		    }
		}
		if (menuChoice == 0 || menuBack >= 0)
		    setScreen(6);
	    }
	    break;
	// Splash screens draw to the paint Graphics because bufferGraphics is still null on the first
	// run. Screen 11 is the opening splash; screen 20 is the closing one with credit lines.
	case 11:
	case 20:
	    sbuyImage = null;
	    titleImage = null;
	    cellImages[3] = null;
	    if (logoImage == null) {
		try {
		    logoImage
			= Image.createImage("/handsonlogo.png");
		} catch (Exception error) {
		}
	    }
	    graphics.setColor(0);
	    graphics.fillRect(0, 0, 132, 176);
	    graphics.drawImage(logoImage, 132 - logoImage.getWidth() >> 1,
			       176 - logoImage.getHeight() >> 1, 0);
	    if (screenState == 20) {
		drawText(graphics, "(C) 2007 STUDIO",
			 132 - measureText("(C) 2007 STUDIO", 4) >> 1, 1, 0,
			 176, 4);
		drawText(graphics, "GAMES",
			 132 - measureText("GAMES", 4) >> 1, 11, 0, 176, 4);
		drawText(graphics, "WWW.PUBLISHER.EXAMPLE",
			 132 - measureText("WWW.PUBLISHER.EXAMPLE", 4) >> 1,
			 154, 0, 176, 4);
	    }
	    // After the deadline, the opening splash hands over to screen 36 for two more seconds,
	    // while the closing splash clears Genetix.running.
	    if (System.currentTimeMillis() > splashDeadline) {
		if (screenState == 11) {
		    screenState = 36;
		    splashDeadline
			= System.currentTimeMillis() + 2000L;
		} else
		    Genetix.running = false;
	    }
	    break;
	// Play menu. While a notice is up, it shows why continue or level select is refused. Otherwise
	// it offers new game, continue and level select (only new game in demo mode).
	case 12:
	    drawBackground(bufferGraphics);
	    if (noticeTime > System.currentTimeMillis()) {
		menuSelection[screenState] = drawMenuPanel(bufferGraphics, 130, 0, 0,
						menuSelection[screenState], 0, 0);
		if (noticeKind == 1)
		    drawMenuList(bufferGraphics, 145, 58);
		else
		    drawMenuList(bufferGraphics, 144, 58);
	    } else {
		if (demoMode)
		    menuSelection[screenState] = drawMenuPanel(bufferGraphics, 130, 0, 1,
						    menuSelection[screenState], 100, 101);
		else
		    menuSelection[screenState] = drawMenuPanel(bufferGraphics, 130, 0, 3,
						    menuSelection[screenState], 100, 101);
		switch (menuChoice) {
		case 0:
		    resetLevel();
		    highlightOrgan = -1;
		    introStep = 0;
		    freePlay = false;
		    setScreen(37);
		    break;
		case 1:
		    // Continue reloads the record, then returns to the map at a stage start or goes
		    // straight into the stage. With organ 0 done, the map's back key goes to the pause
		    // menu.
		    if (gameSaved == 1) {
			syncRecords(startupMode);
			freePlay = false;
			if (organsDone[0] > 0)
			    resumeFromMap = true;
			if (stageIndex == 0) {
			    bodyMapImage = null;
			    setScreen(9);
			} else {
			    startLevel();
			    for (int slot = 0; slot < 6; slot++)
				slotFlags[slot] = 0;
			    setScreen(2);
			}
		    } else {
			// Without a saved game, a two-second notice is shown instead.
			noticeTime = System.currentTimeMillis() + 2000L;
			noticeKind = 0;
			textLines = null;
		    }
		    break;
		case 2:
		    if (gameSaved == 1) {
			syncRecords(startupMode);
			setScreen(39);
		    } else {
			noticeTime = System.currentTimeMillis() + 2000L;
			noticeKind = 1;
			textLines = null;
		    }
		}
		if (selectKey && inputLatch == 0) {
		    setScreen(6);
		    inputLatch = 1;
		}
	    }
	    break;
	case 13: {
	    drawBackground(bufferGraphics);
	    menuSelection[screenState]
		= drawMenuPanel(bufferGraphics, 4, 0, 0, menuSelection[screenState], 0,
				101);
	    if (textLines == null)
		wrapText(readWord(150), 128, 1);
	    int lineIdx;
	    for (lineIdx = 0; lineIdx < textLines.size(); lineIdx++) {
		if ((34 + 12 * lineIdx + creditsScroll > 22)
		    && (34 + 12 * lineIdx + creditsScroll < 164)) {
		    String lineText = (String) textLines.elementAt(lineIdx);
		    if (lineIdx == 1)
			drawTextClipped
			    (bufferGraphics, "V" + versionText,
			     34 + 12 * lineIdx + creditsScroll, 34, 130, 1);
		    else
			drawTextClipped(bufferGraphics, lineText,
				 34 + 12 * lineIdx + creditsScroll, 34, 130, 1);
		}
	    }
	    if (downKey && (34 + 12 * lineIdx + creditsScroll > 152))
		creditsScroll -= 4;
	    if (upKey && creditsScroll < 10)
		creditsScroll += 4;
	    drawArrows(bufferGraphics, 0, 132, 175, creditsScroll < 10 ? 1 : 0,
		       (34 + 12 * lineIdx + creditsScroll > 152 ? 1 : 0), 16, 65535);
	    if (menuBack >= 0)
		setScreen(6);
	    break;
	}
	case 14:
	case 15:
	case 16:
	case 17:
	case 43:
	// Help pages. textKey is the title word and textKey + 1 the body, wrapped to 116 px. Holding a
	// direction scrolls one 12 px line per frame.
	case 44: {
	    drawBackground(bufferGraphics);
	    bufferGraphics.setColor(3906);
	    bufferGraphics.fillRect(0, 0, 132, 176);
	    int textKey = 61;
	    if (screenState == 15)
		textKey = 66;
	    else if (screenState == 16)
		textKey = 64;
	    else if (screenState == 17)
		textKey = 68;
	    else if (screenState == 43)
		textKey = 70;
	    else if (screenState == 44)
		textKey = 72;
	    if (textLines == null)
		wrapText(readWord(textKey + 1), 116, 0);
	    menuSelection[screenState]
		= drawMenuPanel(bufferGraphics, textKey, 0, 0,
				menuSelection[screenState], 0, 101);
	    int lineX = 34 + textScroll;
	    int lineIdx;
	    for (lineIdx = 0; lineIdx < textLines.size(); lineIdx++) {
		if ((lineX > 22) && (lineX < 154)
		    && (34 + 12 * lineIdx + textScroll > 22)
		    && (34 + 12 * lineIdx + textScroll < 165)) {
		    String lineText = (String) textLines.elementAt(lineIdx);
		    drawText(bufferGraphics, lineText,
			     (132 - measureText(lineText, 4) >> 1),
			     34 + 12 * lineIdx + textScroll, 34, 118, 4);
		}
		lineX += 12;
	    }
	    if ((34 + 12 * lineIdx + textScroll > 152) && downKey)
		textScroll -= 12;
	    if (textScroll < 0 && upKey)
		textScroll += 12;
	    drawArrows(bufferGraphics, 0, 132, 172, textScroll < 0 ? 1 : 0,
		       (34 + 12 * lineIdx + textScroll > 152 ? 1 : 0), 16, 65535);
	    if (menuBack >= 0)
		setScreen(5);
	    break;
	}
	// Resume prompt after an interruption. Its one row restores music if it was playing, stops the
	// pause clock and returns to the saved screen.
	case 18:
	    drawBackground(bufferGraphics);
	    menuSelection[screenState] = drawMenuPanel(bufferGraphics, 142, 0, 1,
					    menuSelection[screenState], 106, 0);
	    if (menuChoice == 0) {
		if (musicWasPlaying)
		    resumeMusic();
		playMillis += System.currentTimeMillis() - sessionStart;
		sessionStart = 0L;
		setScreen(lastScreen);
	    }
	    break;
	// Sound prompt. Row 0 turns sound on and starts music, row 1 turns it off, and both go to the
	// title.
	case 19:
	    if (titleImage != null)
		titleImage = null;
	    drawBackground(bufferGraphics);
	    menuSelection[screenState] = drawMenuPanel(bufferGraphics, 146, 0, 2,
					    menuSelection[screenState], 100, 0);
	    if (menuChoice == 1) {
		soundPlayer.setMusicOn(false);
		soundPlayer.setEffectsOn(false);
		soundOn = 0;
		setScreen(1);
	    } else if (menuChoice == 0) {
		soundPlayer.setMusicOn(true);
		soundPlayer.setEffectsOn(true);
		soundOn = 1;
		resumeMusic();
		setScreen(1);
	    }
	    break;
	// Name entry: a rotating letter strip under a circle marker, a six-character name box, and a
	// two-second pause before the score is stored.
	case 21: {
	    drawBackground(bufferGraphics);
	    if (nameErrorTime > nowMillis) {
		drawTextClipped(bufferGraphics, readWord(149), 88, 0,
			 176, 1);
	    } else {
		menuSelection[screenState]
		    = drawMenuPanel(bufferGraphics, 136, 0, 0,
				    menuSelection[screenState], 100, 104);
		avatarX = 66;
		avatarY = 118;
		bufferGraphics.setColor(65535);
		bufferGraphics.fillArc(avatarX - 12, avatarY - 14, 20, 20,
				       0, 360);
		bufferGraphics.setColor(160);
		bufferGraphics.fillArc(avatarX - 12 + 1, avatarY - 14 + 1,
				       18, 18, 0, 360);
		for (int i = 0; i < FrameTable.letterTable.length; i++) {
		    // A letter's screen x is its position in whole pixels minus 80. The initial positions
		    // of 140 + 20i px put letter 0 at x 60, drawn at 62 inside the circle spanning 54..74.
		    if ((-80 + (letterPositions[i] >> 8) >= -8)
			&& (-80 + (letterPositions[i] >> 8) <= 132))
			drawText(bufferGraphics, FrameTable.letterTable[i],
				 (-80 + (letterPositions[i] >> 8) + 2), 110, 0, 176, 1);
		}
		avatarSize = 48;
		if (inputLatch == 0 && nameDoneTime == 0L) {
		    // Each step kicks the strip by 5120 (20 px in 8.8). The strip then moves by a quarter
		    // of the velocity per frame while the velocity loses a quarter, so it travels about 20
		    // px, one letter.
		    if (leftKey) {
			spinIndex--;
			if (spinIndex < 0)
			    spinIndex += FrameTable.letterTable.length;
			spinVelocity += 5120;
			inputLatch = 1;
		    }
		    if (rightKey) {
			spinIndex++;
			if (spinIndex >= FrameTable.letterTable.length)
			    spinIndex -= FrameTable.letterTable.length;
			spinVelocity -= 5120;
			inputLatch = 1;
		    }
		    // Fire or confirm adds the letter under the marker while fewer than 6 are typed. Back
		    // or star blanks the next slot and removes the last letter.
		    if (confirmKey || fireKey) {
			char[] pickChars
			    = FrameTable.letterTable[spinIndex].toCharArray();
			if (nameLength < 6) {
			    nameChars[nameLength] = pickChars[0];
			    nameLength++;
			}
			inputLatch = 1;
		    }
		    if (backKey || starKey) {
			if (nameLength < 6)
			    nameChars[nameLength] = ' ';
			if (nameLength > 0)
			    nameLength--;
			inputLatch = 1;
		    }
		}
		// Positions wrap within letter count times 20 px, so the strip is endless.
		for (int i = 0; i < FrameTable.letterTable.length; i++) {
		    letterPositions[i] += spinVelocity >> 2;
		    if (letterPositions[i] >= FrameTable.letterTable.length * 20 << 8)
			letterPositions[i] -= FrameTable.letterTable.length * 20 << 8;
		    if (letterPositions[i] < 0)
			letterPositions[i] += FrameTable.letterTable.length * 20 << 8;
		}
		spinVelocity -= spinVelocity >> 2;
		char[] currentChars
		    = FrameTable.letterTable[spinIndex].toCharArray();
		// The slot after the typed letters blinks the current letter 4 frames out of 8 until the
		// name is accepted.
		if (nameLength < 6) {
		    if ((frameCount & 7) >= 4 && nameDoneTime <= 0L)
			nameChars[nameLength] = currentChars[0];
		    else
			nameChars[nameLength] = ' ';
		}
		String shownName;
		if (nameLength < 6)
		    shownName = (String.valueOf(nameChars).substring
				 (0, nameLength + 1));
		else
		    shownName = String.valueOf(nameChars);
		bufferGraphics.setColor(192);
		bufferGraphics.fillRect(44, 56, 44, FrameTable.nameBoxHeight + 2);
		bufferGraphics.setColor(128);
		bufferGraphics.fillRect(45, 57, 42, FrameTable.nameBoxHeight);
		drawText(bufferGraphics, shownName, 46, 58, 0,
			 176, 3);
		// Two seconds after acceptance, the score is inserted and the table is saved and shown
		// with the new row lit.
		if (nameDoneTime > 0L) {
		    if (nowMillis > nameDoneTime) {
			insertScore(shownName, scores[4]);
			fromNameEntry = true;
			restarting = true;
			syncRecords(startOption);
			setScreen(3);
			nameDoneTime = 0L;
		    }
		} else if (menuBack >= 0) {
		    // The back key accepts the name; an empty name shows an error message for two seconds
		    // instead.
		    if ((shownName.compareTo(" ") == 0)
			|| (shownName == "") || (nameLength == 0))
			nameErrorTime = nowMillis + 2000L;
		    else
			nameDoneTime = nowMillis + 2000L;
		}
	    }
	    break;
	}
	// Save screen between stages. After saving, a message shows until fire or confirm continues to
	// the map at a new organ, or into the next stage.
	case 22: {
	    drawBackground(bufferGraphics);
	    if (savedTime > 0L) {
		menuSelection[screenState]
		    = drawMenuPanel(bufferGraphics, 137, 0, 0,
				    menuSelection[screenState], 102, 0);
		drawTextClipped(bufferGraphics, readWord(141), 88, 0,
			 176, 1);
		if ((fireKey || confirmKey) && inputLatch == 0) {
		    if (levelDone) {
			levelDone = false;
			savedTime = 0L;
			if (stageIndex == 0) {
			    highlightOrgan = -1;
			    resumeFromMap = true;
			    setScreen(9);
			} else {
			    startLevel();
			    setScreen(2);
			}
		    } else {
			savedTime = 0L;
			mapPause = false;
			fromPause = false;
			setScreen(9);
		    }
		    inputLatch = 1;
		    menuLatch = 1;
		}
	    } else {
		// Row 0 continues without saving and row 1 saves. When a save already exists, the first
		// press asks for confirmation and the second overwrites.
		menuSelection[screenState]
		    = drawMenuPanel(bufferGraphics, 137, 0, 2,
				    menuSelection[screenState], 100, 0);
		if (confirmOverwrite)
		    drawMenuList(bufferGraphics, 140, 44);
		if (menuChoice == 0) {
		    confirmOverwrite = false;
		    if (stageIndex == 0) {
			highlightOrgan = -1;
			resumeFromMap = true;
			setScreen(9);
		    } else {
			startLevel();
			setScreen(2);
		    }
		}
		if (menuChoice == 1) {
		    if (gameSaved == 1 && !confirmOverwrite) {
			confirmOverwrite = true;
			inputLatch = 1;
		    } else {
			gameSaved = 1;
			// The unlocked count becomes at least the number of done organs listed across the four
			// regions.
			int solved = 0;
			for (int group = 0; group < 4; group++) {
			    for (int member = 0;
				 member < FrameTable.regionOrgans[group].length;
				 member++) {
				if (organsDone[FrameTable.regionOrgans[group][member]]
				    == 1)
				    solved++;
			    }
			}
			if (solved > organsUnlocked)
			    organsUnlocked = solved;
			restarting = false;
			syncRecords(startOption);
			savedTime = System.currentTimeMillis() + 2000L;
			confirmOverwrite = false;
			inputLatch = 1;
		    }
		}
	    }
	    break;
	}
	// Buy screen. With an exit deadline it closes by itself after three seconds and hides its
	// text. Fire or confirm opens the purchase URL and calls notifyDestroyed.
	case 24:
	    if (sbuyImage == null) {
		try {
		    if (backgroundImage != null)
			backgroundImage = null;
		    sbuyImage
			= Image.createImage("/sbuygame.png");
		} catch (Exception error) {
		}
	    }
	    if (sbuyImage != null)
		bufferGraphics.drawImage(sbuyImage, 0, 0, 0);
	    if (buyActive)
		menuSelection[screenState]
		    = drawMenuPanel(bufferGraphics, -1, 0, 0,
				    menuSelection[screenState], 161, 37);
	    else
		menuSelection[screenState]
		    = drawMenuPanel(bufferGraphics, -1, 0, 0,
				    menuSelection[screenState], 161, 162);
	    if (textLines == null) {
		if (menuBuy)
		    wrapText(readWord(160), 128, 1);
		else
		    wrapText(readWord(159), 128, 1);
	    }
	    if (buyDeadline > 0L) {
		if (System.currentTimeMillis() > buyDeadline) {
		    screenState = 20;
		    splashDeadline = System.currentTimeMillis() + 2000L;
		}
	    } else {
		for (int i = 0; i < textLines.size(); i++)
		    drawTextClipped(bufferGraphics, (String) textLines.elementAt(i),
			     4 + i * (FrameTable.fontHeights[1] + 2), 0, 176,
			     1);
	    }
	    if ((fireKey || confirmKey) && inputLatch == 0) {
		if (menuBuy) {
		    openPurchaseUrl();
		    Genetix.instance.notifyDestroyed();
		} else if (buyDeadline > 0L) {
		    buyDeadline = 0L;
		    inputLatch = 1;
		    openPurchaseUrl();
		    Genetix.instance.notifyDestroyed();
		} else {
		    openPurchaseUrl();
		    Genetix.instance.notifyDestroyed();
		}
	    }
	    // Back returns to the main menu when the screen was opened from there; otherwise it goes
	    // to the closing splash.
	    if (menuBack >= 0) {
		if (buyActive) {
		    setScreen(6);
		    buyActive = false;
		} else {
		    screenState = 20;
		    splashDeadline = System.currentTimeMillis() + 2000L;
		}
	    }
	    break;
	// Second opening splash, after which loading (screen 0) begins.
	case 36:
	    if (brandImage == null) {
		try {
		    brandImage = Image.createImage("/marvel.png");
		} catch (Exception error) {
		}
	    }
	    graphics.setColor(0);
	    graphics.fillRect(0, 0, 132, 176);
	    graphics.drawImage(brandImage, 132 - brandImage.getWidth() >> 1,
			       176 - brandImage.getHeight() >> 1, 0);
	    if (System.currentTimeMillis() > splashDeadline) {
		brandImage = null;
		logoImage = null;
		screenState = 0;
	    }
	    break;
	// Story intro: nine popups with fixed kinds 9..17 and head pictures. Fire or confirm shows the
	// next one; after the last one, or on select, it goes to the body map.
	case 37: {
	    int[] introHeads = { 3, 2, 1, 2, 1, 2, 1, 3, 0 };
	    int[] introPopups = { 9, 10, 11, 12, 13, 14, 15, 16, 17 };
	    drawBackground(bufferGraphics);
	    menuSelection[screenState]
		= drawMenuPanel(bufferGraphics, -1, 0, 0, menuSelection[screenState], 102,
				162);
	    popupKind = introPopups[introStep];
	    headIndex = introHeads[introStep];
	    drawPopup(bufferGraphics);
	    if ((fireKey || confirmKey) && inputLatch == 0) {
		inputLatch = 1;
		textLines = null;
		introStep++;
		if (introStep >= introHeads.length)
		    setScreen(9);
	    }
	    if (selectKey && inputLatch == 0) {
		inputLatch = 1;
		setScreen(9);
	    }
	    break;
	}
	// Demo end screen. Fire or confirm opens the purchase URL and calls notifyDestroyed; select
	// goes back.
	case 38: {
	    drawBackground(bufferGraphics);
	    if (demoFromMenu)
		menuSelection[screenState]
		    = drawMenuPanel(bufferGraphics, -1, 0, 0, menuSelection[screenState],
				    38, 37);
	    else
		menuSelection[screenState]
		    = drawMenuPanel(bufferGraphics, -1, 0, 0, menuSelection[screenState],
				    38, 103);
	    drawMenuList(bufferGraphics, 193, 22);
	    if ((fireKey || confirmKey) && inputLatch == 0) {
		openPurchaseUrl();
		Genetix.instance.notifyDestroyed();
	    }
	    if (selectKey && inputLatch == 0) {
		if (demoFromMenu) {
		    setScreen(6);
		    demoFromMenu = false;
		} else
		    setScreen(20);
		splashDeadline = System.currentTimeMillis() + 2000L;
	    }
	    break;
	}
	// Level select. It shows at most six unlocked organs and scrolls by listOffset when the
	// selection wraps.
	case 39: {
	    drawBackground(bufferGraphics);
	    int unlocked;
	    int visible;
	    if ((unlocked = organsUnlocked) < 6)
		visible = unlocked;
	    else
		visible = 6;
	    int tempSelect = menuSelection[screenState];
	    menuSelection[screenState]
		= drawMenuPanel(bufferGraphics, 194, listOffset, visible,
				menuSelection[screenState], 100, 101);
	    // Wrapping from the top row to the bottom scrolls up one, or jumps to the list's end when
	    // already at the start; wrapping from the bottom scrolls down. With 9 unlocked and 6
	    // shown, going down from row 5 gives offset 1, and past offset 3 the list returns to the
	    // top.
	    if (tempSelect == 0 && menuSelection[screenState] == visible - 1) {
		if (listOffset == 0) {
		    listOffset = unlocked - visible;
		    menuSelection[screenState] = visible - 1;
		} else {
		    listOffset--;
		    menuSelection[screenState] = 0;
		}
	    } else if (tempSelect == visible - 1 && menuSelection[screenState] == 0) {
		listOffset++;
		if (listOffset + visible > unlocked) {
		    listOffset = 0;
		    menuSelection[screenState] = 0;
		} else
		    menuSelection[screenState] = visible - 1;
	    }
	    if ((fireKey || confirmKey) && inputLatch == 0) {
		inputLatch = 1;
		// The chosen row counts through the organs of all regions in order to find the organ, its
		// region and its slot.
		int remaining = menuSelection[screenState] + listOffset;
	    find_level:
		for (int i = 0; i < 4; i++) {
		    for (int j = 0; j < FrameTable.regionOrgans[i].length;
			 j++) {
			if (--remaining == -1) {
			    organIndex = FrameTable.regionOrgans[i][j];
			    bodyRegion = i;
			    regionSlot = j;
			    break find_level;
			}
		    }
		}
		// Free play starts at the organ's first stage with fresh scores and 2 lives.
		stageIndex = 0;
		freePlay = true;
		bodyMapImage = null;
		for (int i = 0; i < 4; i++) {
		    scores[i] = 0;
		    bonusScores[i] = 0;
		}
		bonusScores[4] = 0;
		lives = 2;
		scores[4] = 0;
		setScreen(9);
	    }
	    if (selectKey && inputLatch == 0) {
		inputLatch = 1;
		setScreen(12);
	    }
	    if (visible > 1)
		drawArrows(bufferGraphics, 0, 132, 172, 1, 1, 16, 65535);
	    break;
	}
	// Language menu. The soft-key labels follow the highlighted row, and languageIndex follows the
	// highlight each frame.
	case 40:
	    drawBackground(bufferGraphics);
	    menuSelection[screenState]
		= drawMenuPanel(bufferGraphics, -2, 0, pageIndex,
				menuSelection[screenState], menuSelection[screenState] + 1,
				menuSelection[screenState] + 1);
	    languageIndex = languageOrder[menuSelection[screenState]];
	    if (fireKey || confirmKey) {
		loadBabble("language", languageIndex);
		loadBuyInfo();
		inputLatch = 1;
		setScreen(19);
	    }
	    if (selectKey) {
		setScreen(20);
		splashDeadline = System.currentTimeMillis() + 2000L;
	    }
	    break;
	// Reset confirmation. It restores the default high scores, clears organ progress and the
	// saved-game flag, and writes the record.
	case 41:
	    drawBackground(bufferGraphics);
	    menuSelection[screenState]
		= drawMenuPanel(bufferGraphics, 59, 0, 0, menuSelection[screenState], 38,
				37);
	    drawMenuList(bufferGraphics, 60, 58);
	    if ((fireKey || confirmKey) && inputLatch == 0) {
		for (int row = 0; row < FrameTable.highScoreNames.length; row++) {
		    FrameTable.highScoreNames[row] = FrameTable.defaultNames[row];
		    FrameTable.highScores[row] = FrameTable.defaultScores[row];
		}
		for (int cell = 0; cell < organsDone.length; cell++)
		    organsDone[cell] = 0;
		organsUnlocked = 0;
		gameSaved = 0;
		restarting = false;
		syncRecords(startOption);
		setScreen(8);
	    }
	    if (selectKey && inputLatch == 0)
		setScreen(8);
	    break;
	}
	// elapsedTicks rises to 1 on the first frame away from the splash and loading screens, then
	// stays there.
	if (screenState != 0 && screenState != 11 && screenState != 20
	    && screenState != 36 && elapsedTicks <= 0)
	    elapsedTicks++;
	// Latches set on an action clear only when no key is down, so holding a key acts once.
	if (keyCode == 0) {
	    inputLatch = 0;
	    fireLatch = 0;
	}
	frameCount++;
    }
    
    private static void startFlash() {
	flashTimer = 75L;
    }
    
    /**
     * Wraps the text once into textLines and draws each line centred from startY, with 3 px added
     * to the font height per line. Returns the y below the last line.
     */
    private int drawMenuList(Graphics graphics, int textKey, int startY) {
	int lineHeight = FrameTable.fontHeights[1] + 3;
	if (textLines == null)
	    wrapText(readWord(textKey), 128, 1);
	int lineIndex;
	for (lineIndex = 0; lineIndex < textLines.size(); lineIndex++)
	    drawTextClipped(graphics, (String) textLines.elementAt(lineIndex),
		     startY + lineHeight * lineIndex, 0, 176, 1);
	return startY + lineHeight * lineIndex;
    }
    
    private static void loadPathsImage() {
	pathsImage = null;
	try {
	    // Regions 1 and 3 use the second path tile sheet.
	    if (bodyRegion != 0 && bodyRegion != 2)
		pathsImage = Image.createImage("/paths2.png");
	    else
		pathsImage = Image.createImage("/paths.png");
	} catch (IOException error) {
	    System.out.println("error " + error.toString());
	}
    }
    
    /**
     * Frees race-only images before the map is shown. It reloads the map picture only when the
     * region changed or the picture was dropped.
     */
    private static void loadBodyMap() {
	titleImage = null;
	for (int cell = 0; cell < 4; cell++)
	    headImages[cell] = null;
	iconImages[1] = null;
	iconImages[2] = null;
	headImages[0] = null;
	cellImages[3] = null;
	cachedPath = null;
	if (bodyRegion != loadedRegion)
	    bodyMapImage = null;
	loadedRegion = bodyRegion;
	if (bodyMapImage == null) {
	    try {
		bodyMapImage
		    = Image.createImage("/bodymap" + bodyRegion + ".png");
		organsImage
		    = Image.createImage("/organs.png");
	    } catch (Exception error) {
	    }
	}
    }
    
    private static void loadTitleImage() {
	if (titleImage == null) {
	    try {
		titleImage = Image.createImage("/title.png");
	    } catch (Exception error) {
	    }
	}
    }
    
    /**
     * Reloading this cell picture marks the race images as released. drawBackground calls this
     * only while cellImages[3] is null, which is how loadLevelAssets and loadBodyMap leave it.
     */
    private void releaseBioImages() {
	bufferImage = null;
	try {
	    cellImages[3] = Image.createImage("/biocell3.png");
	} catch (Exception error) {
	}
	titleImage = null;
	bodyMapImage = null;
	organsImage = null;
    }
    
    /**
     * Finds the first script row for the current organ and event kind. Kind 0 fires only on stage
     * 0, kind 255 only on the organ's last stage, and free play never fires scripts.
     */
    private boolean triggerEvent(int eventKind) {
	if (freePlay)
	    return false;
	popupStep = 0;
	headIndex = 0;
	for (int row = 0; row < FrameTable.eventScripts.length; row++) {
	    if (organIndex == FrameTable.eventScripts[row][0]
		&& eventKind == FrameTable.eventScripts[row][1]
		&& ((eventKind != 0) || (stageIndex <= 0))
		&& ((eventKind != 255)
		    || (stageIndex >= FrameTable.organLevels[organIndex].length - 1))) {
		// If the popup is refused, no script runs and false is returned so the caller can fall
		// back.
		if (!requestPopup(FrameTable.eventScripts[row][3], 0, 0))
		    return false;
		headIndex = FrameTable.eventScripts[row][4];
		popupStep = 3;
		popupIndex = row;
		return true;
	    }
	}
	return false;
    }
    
    /**
     * Draws the popup panel with a head picture and its name, slides it in and out according to
     * popupState, and scrolls text taller than the panel.
     */
    private void drawPopup(Graphics graphics) {
	int panelTop = 20;
	int panelGap = 4;
	// Hints (kinds 1..8) show only with hints on; story popups always show.
	if (hintsOn != 0 || popupKind > 8) {
	    // Only one head picture is kept loaded; switching heads frees the others first.
	    if (headImages[headIndex] == null) {
		for (int cell = 0; cell < 4; cell++)
		    headImages[cell] = null;
		try {
		    headImages[headIndex] = Image.createImage
						("/head" + headIndex + ".png");
		} catch (IOException error) {
		}
	    }
	    // The head picture's top three quarters stand above the panel, and its lowest quarter
	    // overlaps it.
	    int headHeight = (headImages[headIndex].getHeight() >> 2) * 3;
	    int headStep = headImages[headIndex].getHeight() >> 2;
	    // The bonus countdown restarts every frame a popup is up, so no bonus appears during one.
	    bonusTimer = 600 + randomInt(450);
	    int textIndex = popupKind - 1;
	    if (textLines == null) {
		textScroll = 0;
		wrapText(readWord(FrameTable.popupTextIds[textIndex]),
			 122, 4);
	    }
	    // The panel fits up to three lines: 2 lines give (2 + 1) * 8 + 4 = 28 px, while four or
	    // more lines use 36 px and scroll.
	    if (textLines.size() < 4)
		panelGap = textLines.size() + 1;
	    int panelHeight = 8 * panelGap + 4;
	    if (screenState == 37) {
		panelTop = 44;
		int visibleLines;
		if ((visibleLines = textLines.size() + 1) > 4)
		    visibleLines = 4;
		panelHeight = 8 * visibleLines + 4;
	    } else if (popupKind > 8)
		panelTop = 29;
	    panelTop += headHeight;
	    int panelY;
	    // State 0 starts the slide and moves to 1. State 1 keeps the panel at panelTop, since
	    // panelTop >> 8 is 0 at these sizes. Any other state closes the panel.
	    if (popupState == 0) {
		popupSlide = 176 - panelTop << 8;
		popupState = 1;
		panelY = 176;
	    } else if (popupState == 1) {
		popupSlide = panelTop;
		panelY = panelTop + (popupSlide >> 8);
	    } else if ((panelY = -panelHeight - 1) < -panelHeight) {
		// Closing happens on the first frame of state 2. Closing the first-level hint (kind 1)
		// starts the level intro banner, with a 75-frame cooldown before another popup.
		if (popupKind == 1) {
		    bannerKind = 0;
		    startPopup(4, 3000L, 2);
		    popupCooldown = 75L;
		    popupKind = 0;
		    playMillis += (System.currentTimeMillis()
				   - sessionStart);
		    sessionStart = 0L;
		} else {
		    popupKind = 0;
		    playMillis += (System.currentTimeMillis()
				   - sessionStart);
		    sessionStart = 0L;
		}
		bannerTimer = 1;
		bannerOffset = FrameTable.fontHeights[1];
		return;
	    }
	    graphics.setColor(57597);
	    graphics.setColor(3906);
	    graphics.fillRect(0, panelY - 3 - headStep, 132,
			      panelHeight + 2 + headStep);
	    graphics.setColor(57597);
	    graphics.fillRect(0, panelY - 3 - headStep, 132, 1);
	    graphics.fillRect(0, panelY - 3 + panelHeight + 2, 132, 1);
	    graphics.drawImage(headImages[headIndex], 4,
			       panelY - 3 - headHeight - headStep, 0);
	    drawText(bufferGraphics, readWord(123 + headIndex),
		     4 + headImages[headIndex].getWidth() + 7, panelY - 3 - 6, 0,
		     176, 4);
	    // Lines are 8 px apart and drawn only inside the panel. Up or down scroll 2 px while text
	    // remains.
	    int lineY = panelY + textScroll;
	    int lineIdx;
	    for (lineIdx = 0; lineIdx < textLines.size(); lineIdx++) {
		if ((lineY > panelY - 8)
		    && (lineY < panelY + panelHeight - 8 - 2))
		    drawText(graphics, (String) textLines.elementAt(lineIdx),
			     2, panelY + 8 * lineIdx + textScroll + 2, panelY,
			     panelHeight - 8 - 2, 4);
		lineY += 8;
	    }
	    drawArrows(bufferGraphics, 2, 126, panelY + panelHeight - 2,
		       textScroll < 0 ? 1 : 0,
		       (8 * lineIdx + 8 + textScroll + 4 > panelHeight ? 1 : 0), 8,
		       57587);
	    if (((8 * lineIdx + 8 + textScroll + 4) > panelHeight)
		&& downKey)
		textScroll -= 2;
	    if (textScroll < 0 && upKey)
		textScroll += 2;
	}
    }
    
    /**
     * Clears the per-stage counters and moves to the next stage. After an organ's last stage it
     * marks the organ done and takes the next organ of the region, or the first of the next
     * region, wrapping after region 3.
     */
    private static void advanceStage() {
	for (int group = 0; group < 4; group++) {
	    scores[group] = 0;
	    bonusScores[group] = 0;
	}
	bonusScores[4] = 0;
	stageIndex++;
	if (stageIndex >= FrameTable.organLevels[organIndex].length) {
	    regionSlot++;
	    if (regionSlot >= FrameTable.regionOrgans[bodyRegion].length) {
		regionSlot = 0;
		bodyRegion++;
		if (bodyRegion >= 4)
		    bodyRegion = 0;
		bodyMapImage = null;
	    }
	    organsDone[organIndex] = 1;
	    organIndex = FrameTable.regionOrgans[bodyRegion][regionSlot];
	    stageIndex = 0;
	    if (organIndex >= FrameTable.organLevels.length)
		organIndex = 0;
	}
    }
    
    /**
     * Screen changes go through here so every new screen starts with fresh text, a reset reveal
     * and highlight, and latched input.
     */
    private void setScreen(int next) {
	screenState = next;
	// Pause and quit menus always open on their first row; the save screen opens on row 1, save.
	if (screenState == 4 || screenState == 10 || screenState == 23)
	    menuSelection[screenState] = 0;
	if (screenState == 22)
	    menuSelection[screenState] = 1;
	// Entering the race loads its assets, stops the menu music and restarts the soft-key banner.
	// An intro banner still pending gets its full 45 frames back.
	if (screenState == 2) {
	    avatarSize = 34;
	    pauseMusic();
	    textScroll = 0;
	    loadLevelAssets();
	    if (bannerKind == 4)
		bannerTicks = 45L;
	    bannerTimer = 1;
	    bannerOffset = FrameTable.fontHeights[1];
	}
	highlightGrow = 0;
	// Latches input so the key that changed screens does not also act on the new one.
	inputLatch = 1;
	if (screenState == 1) {
	    titleDeadline = nowMillis + 3000L;
	    avatarX = 24;
	    avatarY = 104;
	}
	revealLine = 0;
	int offset = 0;
	// Column offsets 0, 4, 8 ... 92 for both rows.
	for (int col = 0; col < columnOffsets[0].length; col++) {
	    columnOffsets[0][col] = offset;
	    columnOffsets[1][col] = offset;
	    offset += 4;
	}
	popupState = 0;
	textLines = null;
	if (screenState == 6)
	    resumeMusic();
    }
    
    /**
     * Frees everything else, then builds the race background: the region's tile drawn 2x2, then
     * every path tile of the level clipped from the path sheet onto it. Finally it loads the race
     * sprites.
     */
    private void loadLevelAssets() {
	backgroundImage = null;
	cellImages[3] = null;
	bodyMapImage = null;
	int index = 0;
	for (/**/; index < 4; index++) {
	    headImages[index] = null;
	    cellImages[index] = null;
	}
	for (index = 0; index < iconImages.length; index++)
	    iconImages[index] = null;
	organsImage = null;
	System.gc();
	try {
	    bufferImage = Image.createImage(132, 176);
	    backgroundImages[0]
		= Image.createImage("/bg0" + bodyRegion + ".png");
	    bufferImage
		= Image.createImage(backgroundImages[0].getWidth() * 2,
				    backgroundImages[0].getHeight() * 2);
	} catch (Exception error) {
	}
	// tile the background image 2x2 into the off-screen buffer
	Graphics graphics;
	(graphics = bufferImage.getGraphics()).drawImage(backgroundImages[0],
							 0, 0, 0);
	graphics.drawImage(backgroundImages[0],
			   backgroundImages[0].getWidth(), 0, 0);
	graphics.drawImage(backgroundImages[0], 0,
			   backgroundImages[0].getHeight(), 0);
	graphics.drawImage(backgroundImages[0],
			   backgroundImages[0].getWidth(),
			   backgroundImages[0].getHeight(), 0);
	backgroundImages[0] = null;
	cachedPath = null;
	arcTable = null;
	System.gc();
	loadPathsImage();
	for (index = 0; index < pathCount; index++) {
	    // Each tile entry is four ints. FrameTable.pathTileFrames holds source x, y, width and
	    // height per tile frame, so clipping to the destination and offsetting by the source picks
	    // one tile out of the sheet.
	    for (int i = 0; i < segmentCount[index]; i += 4) {
		graphics.setClip
		    (segments[index][i + 1],
		     segments[index][i + 2],
		     FrameTable.pathTileFrames[(segments[index][i] << 2) + 2],
		     FrameTable.pathTileFrames[(segments[index][i] << 2) + 3]);
		graphics.drawImage(pathsImage,
				   (segments[index][i + 1]
				    - FrameTable.pathTileFrames[segments[index][i] << 2]),
				   (segments[index][i + 2]
				    - FrameTable.pathTileFrames[(segments[index][i] << 2) + 1]),
				   0);
	    }
	}
	graphics.setClip(0, 0, 132, 176);
	pathsImage = null;
	try {
	    avatarImage = Image.createImage("/avatar.png");
	    cellsImage = Image.createImage("/cells.png");
	    loadIcons();
	    hudImage = Image.createImage("/ingame.png");
	    // The angle table was dropped while the buffer was built; it is rebuilt here without
	    // rescaling the map points.
	    arcTable = new byte[1002];
	    loadTables(false);
	} catch (Exception error) {
	}
    }
    
    /**
     * Places a new bonus at the right map edge, at y 22..153, in the first free slot. Nothing
     * happens when all four slots are in use.
     */
    private void spawnBonus() {
	for (int slot = 0; slot < 4; slot++) {
	    if (bonusState[slot] == 0) {
		bonusX[slot] = mapWidth;
		bonusY[slot] = randomInt(132) + 22;
		bonusState[slot] = 1;
		break;
	    }
	}
    }
    
    /**
     * Moves, animates and draws the bonuses, and tests each one against the avatar.
     */
    private void drawBonuses(Graphics graphics) {
	int[] offsetsY = { -1, 0, 1, 0, -1, 0, 1, 0 };
	for (int slot = 0; slot < 4; slot++) {
	    if (bonusState[slot] > 0) {
		// A bonus drifts left 1 px every other frame unless a popup is up, and frees its slot 30
		// px past the left edge.
		if ((frameCount & 1) == 1 && popupKind == 0)
		    bonusX[slot]--;
		if (bonusX[slot] < -30)
		    bonusState[slot] = 0;
		if (bonusX[slot] < 112 && hintShown[6] == 0)
		    requestPopup(6, bonusX[slot] + 6, bonusY[slot] + 6);
		// Drifting bonuses cycle through frames 0, 4, 8 and 12, each for 4 frames. Bursting ones
		// show 16, 20, 24 and 28 for states 2..5, advancing every other frame, and free the slot
		// at state 6.
		int frame = (frameCount & 0xf) >> 2 << 2;
		if (bonusState[slot] > 1) {
		    frame = 16 + (bonusState[slot] - 2 << 2);
		    if ((frameCount & 1) == 0) {
			bonusState[slot]++;
			if (bonusState[slot] == 6)
			    bonusState[slot] = 0;
		    }
		}
		graphics.setClip(bonusX[slot],
				 (bonusY[slot]
				  + offsetsY[frame >> 2]),
				 FrameTable.bonusFrames[frame + 2],
				 FrameTable.bonusFrames[frame + 3]);
		// This second clip, offset by the camera, replaces the first.
		graphics.setClip((bonusX[slot] + cameraX),
				 (bonusY[slot]
				  + offsetsY[frame >> 2] + cameraY),
				 FrameTable.bonusFrames[frame + 2],
				 FrameTable.bonusFrames[frame + 3]);
		graphics.drawImage(hudImage,
				   (bonusX[slot]
				    - FrameTable.bonusFrames[frame] + cameraX),
				   (bonusY[slot] - FrameTable.bonusFrames[frame + 1]
				    + offsetsY[frame >> 2] + cameraY),
				   0);
		int spriteW = FrameTable.bonusFrames[2];
		int spriteH = FrameTable.bonusFrames[3];
		// A touch means the avatar centre is within 10 px of the first frame's box. Only a
		// drifting bonus counts; it bursts and gives a random reward on the current path.
		if ((bonusX[slot] + spriteW + 10 >= avatarX)
		    && (bonusX[slot] - 10 <= avatarX)
		    && (bonusY[slot] + spriteH + 10 >= avatarY)
		    && (bonusY[slot] - 10 <= avatarY)
		    && bonusState[slot] == 1) {
		    bonusState[slot] = 2;
		    resolveHit(currentPath, bonusX[slot], bonusY[slot]);
		    playEffect(-1);
		}
	    }
	}
	graphics.setClip(0, 0, 132, 176);
    }
    
    /**
     * Menu screens free the race pictures once and fill the background colour; the race draws the
     * prebuilt buffer at the camera offset.
     */
    private void drawBackground(Graphics graphics) {
	if (screenState != 2) {
	    pathsImage = null;
	    cellsImage = null;
	    backgroundImages[0] = null;
	    if (cellImages[3] == null)
		releaseBioImages();
	    graphics.setColor(2906784);
	    graphics.fillRect(0, 0, 132, 176);
	} else
	    graphics.drawImage(bufferImage, cameraX, cameraY, 0);
    }
    
    /**
     * Draws floating messages, lives, the cells-left bar and banners. It also runs the per-frame
     * timers for banners, path speeds and the bonus countdown.
     */
    private void drawHud(Graphics graphics) {
	int hudX = 0;
	if (lives > 4)
	    lives = 4;
	// Life icons are 14 px apart and right-aligned, so 2 lives start at x 100.
	int livesX = 132 - 14 * lives - 4;
	drawMessages(graphics);
	if (popupCooldown > 0L)
	    popupCooldown -= 1L;
	// With no banner running, an empty queue starts the level-cleared banner, and a change in the
	// count blinks the bar for 20 frames.
	if (bannerKind == 0) {
	    if (cellsLeft == 0)
		startPopup(2, 3000L, 1);
	    if (lastCellsLeft != cellsLeft) {
		blinkTimer = 20;
		lastCellsLeft = cellsLeft;
	    }
	}
	for (int life = 0; life < lives; life++) {
	    graphics.setClip(livesX + life * 14, 4, 13, 10);
	    graphics.drawImage(hudImage, livesX + life * 14 - 43, 4, 0);
	}
	graphics.setClip(0, 0, 132, 176);
	// The bar has 11 segments. cellsLeft * 11 / totalCells of them are red, at least 1 while any
	// cells remain, and the rest are green; 10 of 40 left gives 2 red and 9 green.
	if (cellsLeft > 0 && (hudX = cellsLeft * 11 / totalCells) == 0)
	    hudX = 1;
	int bar;
	for (graphics.setColor(65280), bar = 0; bar < 11 - hudX; bar++) {
	    if ((blinkTimer & 1) == 0)
		graphics.fillRect(7 + bar * 3 + 4, 4, 3, 6);
	}
	graphics.setColor(16711680);
	for (/**/; bar < 11; bar++)
	    graphics.fillRect(7 + bar * 3 + 4, 4, 3, 6);
	graphics.setClip(4, 2, 43, 9);
	graphics.drawImage(hudImage, 4, 2, 0);
	graphics.setClip(0, 0, 132, 176);
	if (blinkTimer > 0)
	    blinkTimer--;
	// Soft-key labels slide in from below. bannerTimer runs 1..59, two steps a frame: the labels
	// rise for the first 40 steps, hold at 40 while a popup is up, then slide down.
	if (bannerTimer > 0) {
	    if (popupKind > 0) {
		graphics.setColor(57597);
		graphics.fillRect(0,
				  (176 - FrameTable.fontHeights[1] + bannerOffset - 1
				   - 1),
				  measureText(readWord(102), 3) + 3, 20);
		graphics.setColor(3906);
		graphics.fillRect(0,
				  (176 - FrameTable.fontHeights[1] + bannerOffset - 1),
				  measureText(readWord(102), 3) + 2, 20);
		drawText(graphics, readWord(102), 2, (176 - FrameTable.fontHeights[1] + bannerOffset),
			 176 - FrameTable.fontHeights[1], 176, 3);
	    } else {
		graphics.setColor(57597);
		graphics.fillRect(0,
				  176 - FrameTable.fontHeights[1] + bannerOffset - 1 - 1,
				  measureText(readWord(129), 3) + 3, 20);
		graphics.setColor(3906);
		graphics.fillRect(0, (176 - FrameTable.fontHeights[1] + bannerOffset - 1),
				  measureText(readWord(129), 3) + 2, 20);
		drawText(graphics, readWord(129), 2, (176 - FrameTable.fontHeights[1] + bannerOffset),
			 176 - FrameTable.fontHeights[1] - 2, 176, 3);
	    }
	    graphics.setColor(57597);
	    graphics.fillRect((132 - measureText(readWord(128), 3) - 4),
			      (176 - FrameTable.fontHeights[1] + bannerOffset - 1 - 1),
			      measureText(readWord(128), 3) + 5, 20);
	    graphics.setColor(3906);
	    graphics.fillRect((132 - measureText(readWord(128), 3) - 3),
			      (176 - FrameTable.fontHeights[1] + bannerOffset - 1),
			      measureText(readWord(128), 3) + 4, 20);
	    drawText(graphics, readWord(128),
		     (132 - measureText(readWord(128), 3) - 2),
		     176 - FrameTable.fontHeights[1] + bannerOffset,
		     176 - FrameTable.fontHeights[1], 176, 3);
	}
	for (int tick = 0; tick < 2; tick++) {
	    if (bannerTimer > 0) {
		if (bannerTimer < 40) {
		    if (bannerOffset > 0)
			bannerOffset--;
		} else if (bannerTimer == 40) {
		    // While a popup is up the HUD stops here, so banner and speed updates wait.
		    if (popupKind != 0)
			return;
		    bannerTimer++;
		} else if (bannerOffset < FrameTable.fontHeights[1] + 2)
		    bannerOffset++;
		bannerTimer++;
		if (bannerTimer >= 60)
		    bannerTimer = 0;
	    }
	}
	if (popupKind > 0)
	    return;
	if (bannerKind > 0) {
	    graphics.setColor(24576);
	    // The intro banner shows the organ name while more than 30 ticks remain, then the stage
	    // number, then a final word below 15 ticks. Each phase starts once the previous bar has
	    // grown to 60, and regrows the bar from 4.
	    if (bannerKind == 4) {
		if (bannerSize >= 60 || bannerPhase == 0) {
		    if (bannerTicks <= 30L && bannerPhase != 0) {
			if (bannerTicks < 15L && bannerPhase != 1) {
			    if (bannerPhase != 3) {
				bannerPhase = 3;
				bannerSize = 4;
				statusText = readWord(119 + bannerKind - 1);
			    }
			} else {
			    if (bannerPhase != 2) {
				bannerPhase = 2;
				bannerSize = 4;
			    }
			    statusText = (readWord(134) + " "
					  + (stageIndex + 1));
			}
		    } else {
			statusText = readWord(77 + organIndex);
			if (bannerPhase != 1) {
			    bannerPhase = 1;
			    bannerSize = 4;
			}
		    }
		}
	    } else
		statusText = readWord(119 + bannerKind - 1);
	    measureText(statusText, 1);
	    bufferGraphics.setClip(0, 0, 132, 176);
	    // The bar grows by bannerSpeed per frame up to 60, widening to 240 px and darkening as it
	    // grows.
	    bufferGraphics.setColor(16777215 - bannerSize * 263169);
	    bufferGraphics.fillRect((66 - bannerSize * 2), 88 + (FrameTable.fontHeights[1] >> 1) - (bannerSize >> 2),
				    bannerSize * 4, bannerSize >> 1);
	    bufferGraphics.setColor(16777215 - bannerSize * 197377);
	    bufferGraphics.fillRect((66 - bannerSize * 2), 88 + (FrameTable.fontHeights[1] >> 1) - (bannerSize >> 3),
				    bannerSize * 4, bannerSize >> 2);
	    if (bannerSize < 60) {
		bannerSize += bannerSpeed;
		if (bannerSize >= 60)
		    bannerSize = 60;
	    }
	    drawTextClipped(graphics, statusText, 88, 0, 176, 1);
	    // When a banner's time is up: game over opens the tally popup (or the demo end), and level
	    // cleared runs the level-end script or the tally. Life lost takes a life and offers a
	    // retry or game over. The intro banner ends when its last phase is full.
	    if (bannerTicks == 0L) {
		switch (bannerKind) {
		case 1:
		    if (demoMode)
			setScreen(38);
		    else {
			tallyTime = 0L;
			tallyStep = 0;
			popupKind = 0;
			requestPopup(37, 0, 0);
			headIndex = 2;
		    }
		    bannerKind = 0;
		    break;
		case 2:
		    if (demoMode)
			setScreen(38);
		    else if (!triggerEvent(255)) {
			tallyTime = 0L;
			tallyStep = 0;
			setScreen(7);
		    }
		    bannerKind = 0;
		    break;
		case 3:
		    bannerKind = 0;
		    lives--;
		    if (lives >= 0) {
			popupKind = 0;
			requestPopup(36, 0, 0);
			headIndex = 2;
		    } else
			startPopup(1, 3000L, 1);
		    break;
		case 4:
		    if (bannerPhase == 3 && bannerSize >= 60)
			bannerKind = 0;
		    break;
		}
	    }
	    if (bannerTicks > 0L)
		bannerTicks -= 1L;
	}
	// A frozen path is held at 0 until the freeze ends. Otherwise one target left speeds the path
	// up by 5 per frame, and savedSpeed follows speed.
	for (int pace = 0; pace < pathCount; pace++) {
	    if (freezeTicks[pace] > 0L) {
		speed[pace] = 0;
		freezeTicks[pace] -= 1L;
		if (freezeTicks[pace] == 0L)
		    speed[pace] = savedSpeed[pace];
	    } else {
		if (targetsLeft[pace] == 1)
		    speed[pace] += 5;
		savedSpeed[pace] = speed[pace];
	    }
	}
	// The bonus countdown picks 600..1049 frames when it reaches 0, and spawns a bonus each time
	// it expires.
	if (bonusTimer >= 0L) {
	    if (bonusTimer == 0L)
		bonusTimer = 600 + randomInt(450);
	    else {
		bonusTimer -= 1L;
		if (bonusTimer == 0L) {
		    spawnBonus();
		    bonusTimer = 600 + randomInt(450);
		}
	    }
	}
    }
    
    /**
     * Starts a centre banner unless one is already running. The duration becomes frames at 15 per
     * second, so 3000 ms is 45 frames. Speed 1 grows the bar 3 per frame, from 4 to 60 in 19
     * frames.
     */
    private void startPopup(int popupKindValue, long durationMillis, int speedValue) {
	if (bannerKind > 0)
	    return;
	bannerKind = popupKindValue;
	if (popupKindValue == 2)
	    playEffect(-1);
	if (popupKindValue == 3)
	    playEffect(-1);
	bannerTicks = durationMillis / 1000L * 15L;
	bannerSize = 4;
	bannerSpeed = speedValue * 3;
	bannerPhase = 0;
    }
    
    /**
     * Draws a title, a list of rows with an animated highlight, and soft-key labels, and handles
     * up, down, choose and back. Returns the new selection and sets menuChoice and menuBack.
     */
    private int drawMenuPanel(Graphics graphics, int textKey,
			      int pageBase, int itemCount, int selected,
			      int softLeft, int softRight) {
	// panelLeft is the y of the first row and rowHeight the x of each row. Rows are 15 px apart,
	// or 12 with more than five rows.
	int panelLeft = 50;
	int rowHeight = 32;
	int rowSpacing = 15;
	if (itemCount > 5)
	    rowSpacing = 12;
	if (textKey == 42)
	    rowHeight = 22;
	if (screenState == 22 && confirmOverwrite)
	    panelLeft = 100;
	if (textKey >= 0) {
	    if (screenState == 4) {
		// The pause title alternates every 2048 ms between the organ name and the menu title.
		if ((nowMillis & 0xfffL) < 2048L)
		    drawText(graphics, readWord(77 + organIndex), 10, 10, 0, 176,
			     1);
		else
		    drawText(graphics, readWord(textKey), 10, 10, 0, 176, 1);
	    } else if (textKey == 70)
		drawText(graphics, buyLabel.toUpperCase(), 10, 10, 0, 176, 1);
	    else
		drawText(graphics, readWord(textKey), 10, 10, 0, 176, 1);
	}
	// The selected row gets a band that opens by one line per frame, up to half the font height.
	for (int item = 0; item < itemCount; item++) {
	    if (selected == item) {
		graphics.setColor(160);
		graphics.setClip(0,
				 (panelLeft + rowSpacing * item + (FrameTable.fontHeights[1] >> 1)
				  - highlightGrow),
				 132, highlightGrow * 2 + 1);
		for (int band = 0;
		     band < (FrameTable.fontHeights[1] >> 1) + 1;
		     band++) {
		    graphics.setColor(8421568 - band * 526344);
		    graphics.fillRect(0, (panelLeft + rowSpacing * item
					  + (FrameTable.fontHeights[1] >> 1) - band),
				      132, 1);
		    graphics.fillRect(0, (panelLeft + rowSpacing * item
					  + (FrameTable.fontHeights[1] >> 1) + band),
				      132, 1);
		}
		if (highlightGrow < (FrameTable.fontHeights[1] >> 1) + 1) {
		    graphics.setColor(8421631 - highlightGrow * 1052688);
		    graphics.fillRect(0, (panelLeft + rowSpacing * item
					  + (FrameTable.fontHeights[1] >> 1) - highlightGrow - 1),
				      132, 1);
		    graphics.fillRect(0, (panelLeft + rowSpacing * item
					  + (FrameTable.fontHeights[1] >> 1) + highlightGrow - 1),
				      132, 1);
		    highlightGrow++;
		}
	    }
	    int itemMode = 2;
	    if (selected == item)
		itemMode = 1;
	    // Row 5 of the main menu's seven-row forms uses font 3.
	    if (item == 5 && (textKey == 15 || textKey == 7))
		itemMode = 3;
	    // Toggle rows append an on/off word: 107 plus the flag for sound and hints, 109 plus the
	    // flag for key controls.
	    if ((screenState == 8 && item == 0)
		|| (screenState == 4 && item == 1))
		drawText(graphics,
			 readWord(textKey + item + 1) + readWord(107 + soundOn),
			 rowHeight, panelLeft + rowSpacing * item, 0, 176,
			 itemMode);
	    else if ((screenState == 8 && item == 2)
		     || (screenState == 4 && item == 3))
		drawText(graphics,
			 readWord(textKey + item + 1) + readWord(107 + hintsOn),
			 rowHeight, panelLeft + rowSpacing * item, 0, 176,
			 itemMode);
	    else if (screenState == 8 && item == 1)
		drawText(graphics,
			 readWord(textKey + item + 1) + readWord(109 + keyControls),
			 rowHeight, panelLeft + rowSpacing * item, 0, 176,
			 itemMode);
	    else if (screenState == 40)
		drawText(graphics, languageNames[item], rowHeight,
			 panelLeft + rowSpacing * item, 0, 176, itemMode);
	    else if ((item == 5 && textKey == 7)
		     || (item == 4 && textKey == 47))
		drawText(graphics, buyLabel.toUpperCase(), rowHeight,
			 panelLeft + rowSpacing * item, 0, 176, itemMode);
	    else
		drawText(graphics, readWord(textKey + item + 1 + pageBase),
			 rowHeight, panelLeft + rowSpacing * item, 0, 176,
			 itemMode);
	}
	// A titleless panel or a single row keeps the selection at 0. Otherwise up and down wrap
	// around, once per press.
	if (textKey == -1 || itemCount == 1)
	    selected = 0;
	else if (menuLatch == 0 && downKey) {
	    selected++;
	    if (selected >= itemCount)
		selected = 0;
	    menuLatch = 1;
	    highlightGrow = 0;
	} else if (menuLatch == 0 && upKey) {
	    selected--;
	    if (selected < 0)
		selected = itemCount - 1;
	    menuLatch = 1;
	    highlightGrow = 0;
	}
	menuChoice = -1;
	if (menuLatch == 0 && (confirmKey || fireKey)) {
	    menuChoice = selected;
	    menuLatch = 1;
	}
	menuBack = -1;
	if (menuLatch == 0 && selectKey) {
	    menuBack = 0;
	    menuLatch = 1;
	}
	if (keyCode == 0)
	    menuLatch = 0;
	// Soft key 161 shows the purchase label; on the language menu the labels come from the
	// per-language arrays.
	if (softLeft > 0) {
	    if (softLeft == 161)
		drawText(graphics, buyLabel.toUpperCase(), 2,
			 176 - FrameTable.fontHeights[1] - 1, 0, 176, 3);
	    else if (screenState == 40)
		drawText(graphics, selectLabels[softLeft], 2,
			 176 - FrameTable.fontHeights[1] - 1, 0, 176, 3);
	    else
		drawText(graphics, readWord(softLeft), 2,
			 176 - FrameTable.fontHeights[1] - 1, 0, 176, 3);
	}
	if (softRight > 0) {
	    if (softRight == 161)
		drawText(graphics, buyLabel.toUpperCase(),
			 132 - measureText(buyLabel.toUpperCase(), 1) - 2, 176 - FrameTable.fontHeights[1] - 1, 0, 176,
			 3);
	    else if (screenState == 40)
		drawText(graphics, exitLabels[softRight],
			 132 - measureText((exitLabels[softRight]), 1) - 2,
			 176 - FrameTable.fontHeights[1] - 1, 0, 176, 3);
	    else
		drawText(graphics, readWord(softRight),
			 132 - measureText(readWord(softRight), 1) - 2, 176 - FrameTable.fontHeights[1] - 1, 0, 176,
			 3);
	}
	return selected;
    }
    
    // kinds above 8 are score numbers shown in the lower four slots
    private static void showMessage(int kind, int x, int y) {
	int boost = 0;
	if (kind > 8)
	    boost = 4;
	// Uses the first free slot of its group of four; when all four are busy the message is
	// dropped. x is pulled back so the text fits the screen, and y is kept at 20 or more.
	for (int slot = 0 + boost; slot < 4 + boost; slot++) {
	    if (messageKind[slot] == 0) {
		messageLife[slot] = 40;
		if (x < 0)
		    x = 0;
		if (boost > 0) {
		    messageText[slot] = "" + kind;
		    // Score numbers also show the current multiplier, as in "200 X 2".
		    if (multiplier > 1)
			messageText[slot]
			    = (messageText[slot] + " X "
			       + multiplier);
		    if (x > 132 - measureText(messageText[slot], 0))
			x = 132 - measureText(messageText[slot], 0);
		    messageKind[slot] = 1;
		} else {
		    messageKind[slot] = kind;
		    messageText[slot] = readWord(111 + kind - 1);
		    if (x > 132 - measureText(messageText[slot], 0))
			x = 132 - measureText(messageText[slot], 0);
		}
		if (y < 20)
		    y = 20;
		messageX[slot] = x;
		messageY[slot] = y;
		break;
	    }
	}
    }
    
    /**
     * Draws each live message. Without a popup, worded messages rise and numbers fall 2 px per
     * frame, and each frees its slot after 40 frames.
     */
    private void drawMessages(Graphics graphics) {
	for (int slot = 0; slot < 8; slot++) {
	    if (messageKind[slot] > 0)
		drawText(graphics, messageText[slot], messageX[slot] + cameraX,
			 messageY[slot] + cameraY, 0, 176, 1);
	    if (popupKind == 0) {
		if (slot >= 4)
		    messageY[slot] += 2;
		else
		    messageY[slot] -= 2;
		messageLife[slot]--;
		if (messageLife[slot] == 0)
		    messageKind[slot] = 0;
	    }
	}
    }
    
    /**
     * Puts the game back to the first organ of region 0 with 2 lives, no organs done, zero scores
     * and all hints unseen.
     */
    private static void resetLevel() {
	lives = 2;
	bodyRegion = 0;
	regionSlot = 0;
	organIndex = FrameTable.regionOrgans[bodyRegion][regionSlot];
	bodyMapImage = null;
	stageIndex = 0;
	resumeFromMap = false;
	for (int i = 0; i < organsDone.length; i++)
	    organsDone[i] = 0;
	for (int i = 0; i < scores.length; i++) {
	    scores[i] = 0;
	    bonusScores[i] = 0;
	}
	for (int i = 0; i < hintShown.length; i++)
	    hintShown[i] = 0;
    }
    
    /**
     * Refuses a popup when hints are off for a hint kind, a cooldown or another popup is running,
     * or the hint was already seen. On success it resets the popup's slide and text and starts the
     * paused-time clock.
     */
    public static boolean requestPopup(int kind, int x, int y) {
	if (hintsOn == 0 && kind <= 8)
	    return false;
	if (popupCooldown > 0L)
	    return false;
	if (popupKind > 0)
	    return false;
	if (kind <= 8) {
	    if (hintShown[kind] != 0)
		return false;
	    hintShown[kind] = 1;
	}
	popupKind = kind;
	inputLatch = 1;
	textScroll = 0;
	popupSlide = -1;
	popupUpdated = 0;
	popupState = 0;
	bannerTimer = 1;
	bannerOffset = FrameTable.fontHeights[1];
	textLines = null;
	if (sessionStart == 0L)
	    sessionStart = System.currentTimeMillis();
	return true;
    }
    
    /**
     * Loads the stage file and rebuilds all race state: cell queues, link and obstacle positions,
     * path entry and exit, cell placement and kinds. Then it starts any stage-start script, the
     * first-level hint and the intro banner.
     */
    private void startLevel() {
	sessionStart = 0L;
	flashTimer = 0L;
	loadLevel("/" + FrameTable.organLevels[organIndex][stageIndex]);
	speedFactor[0] = 1;
	speedFactor[1] = 1;
	cellCount[0] = mapLimit;
	cellCount[1] = mapLimit;
	matchState[0] = 0;
	matchState[1] = 0;
	blinkTimer = 0;
	overflowFlag = false;
	cellSpacing = 114688;
	catchUp[0] = 0;
	catchUp[1] = 0;
	currentPath = 0;
	pathSwitch = -1;
	swapActive = false;
	comboStage = 0;
	comboActive = 0;
	comboReset = 0;
	for (int slot = 0; slot < bonusX.length; slot++)
	    bonusState[slot] = 0;
	bonusTimer = 0L;
	for (int slot = 0; slot < messageKind.length; slot++)
	    messageKind[slot] = 0;
	bannerKind = 0;
	routeCounts[0] = 0;
	routeCounts[1] = 0;
	linkDataSize = 0;
	obstacleDataSize = 0;
	for (int path = 0; path < pathCount; path++) {
	    chainKind[path] = 0;
	    freezeTicks[path] = 0L;
	    clearFlag[path] = 0;
	    // Cells start off-screen at -30, with a random seed of 0..4094 and a scale of 128..254.
	    for (int cell = 0; cell < cellCount[path]; cell++) {
		cellPrevPos[path][cell] = 0;
		cellX[path][cell] = -30;
		cellY[path][cell] = -30;
		cellPush[path][cell] = 0;
		cellBlink[path][cell] = 0;
		cellSeed[path][cell] = randomInt(4095);
		cellScale[path][cell] = randomInt(127) + 128;
	    }
	    // RaceScene.buildTrackPath runs for each path before the searches below, which read
	    // routePoints, linkData and obstacleData.
	    RaceScene.buildTrackPath(path);
	}
	linkCount = 0;
	// find the nearest path points to both ends of every link
	for (int entry = 0; entry < linkDataSize; entry += 4) {
	    // Distance 0 is skipped, so a route point lying exactly on a link end is never chosen.
	    // linkCount advances for every entry to stay aligned with linkData.
	    if (linkData[entry] == 37 || linkData[entry] == 36) {
		int offsetBase = 0;
		if (linkData[entry] == 36)
		    offsetBase = 4;
		int startX = linkData[entry + 1] + linkOffsets[offsetBase + 0];
		int startY = linkData[entry + 2] + linkOffsets[offsetBase + 1];
		int endX = linkData[entry + 1] + linkOffsets[offsetBase + 2];
		int endY = linkData[entry + 2] + linkOffsets[offsetBase + 3];
		int best = 1000000;
		for (int path = 0; path < pathCount; path++) {
		    for (int segIdx = 0; segIdx < routeCounts[path]; segIdx += 2) {
			int dist;
			if ((dist = distance(startX, startY,
					     routePoints[path][segIdx],
					     routePoints[path][segIdx + 1]))
			    != 0 && dist < best) {
			    int bestPt = segIdx;
			    best = dist;
			    linkTargets[linkCount] = path;
			    linkTargets[linkCount + 1] = bestPt;
			}
		    }
		}
		int bestEnd = 1000000;
		for (int path = 0; path < pathCount; path++) {
		    for (int segIdx = 0; segIdx < routeCounts[path]; segIdx += 2) {
			int dist;
			if ((dist = distance(endX, endY,
					     routePoints[path][segIdx],
					     routePoints[path][segIdx + 1]))
			    != 0 && dist < bestEnd) {
			    int bestPt = segIdx;
			    bestEnd = dist;
			    linkTargets[linkCount + 2] = path;
			    linkTargets[linkCount + 3] = bestPt;
			}
		    }
		}
	    }
	    linkCount += 4;
	}
	int walkPos = 0;
	int found = 0;
	// Walks the obstacle's path in steps of 4096, a sixteenth of a route step, until the point
	// falls inside a 13 px box at the obstacle (above it for kind 35, below otherwise), then
	// stores that position.
	for (int obstacle = 0; obstacle < obstacleDataSize; obstacle += 5) {
	    int pos;
	    for (/**/;
		 (found == 0
		  && ((pos = walkPos >> 16 << 1)
		      <= routePoints[obstacleData[obstacle + 1]].length - 4));
		 walkPos += 4096) {
		pointX = routePoints[obstacleData[obstacle + 1]][pos];
		pointY = routePoints[obstacleData[obstacle + 1]][pos + 1];
		int frac = walkPos & 0xffff;
		pointX += (routePoints[obstacleData[obstacle + 1]][pos + 2] - pointX) * frac >> 16;
		pointY += (routePoints[obstacleData[obstacle + 1]][pos + 3] - pointY) * frac >> 16;
		int top = 0;
		int bottom = 13;
		if (obstacleData[obstacle] == 35) {
		    top = -13;
		    bottom = 0;
		}
		if (pointX > obstacleData[obstacle + 2] + 0
		    && pointX < obstacleData[obstacle + 2] + 13
		    && pointY >= obstacleData[obstacle + 3] + top
		    && pointY < obstacleData[obstacle + 3] + bottom) {
		    obstacleData[obstacle + 4] = walkPos;
		    found = 1;
		}
	    }
	    found = 0;
	    walkPos = 0;
	}
	// Finds where each path enters the map and then leaves it, stepping a sixteenth of a route
	// step at a time. The walk ends only when the route does leave the map.
	for (int path = 0; path < pathCount; path++) {
	    int pathPos = 0;
	    int state = 0;
	    while (state < 2) {
		int segIdx = pathPos >> 16 << 1;
		pointX = routePoints[path][segIdx];
		pointY = routePoints[path][segIdx + 1];
		int frac = pathPos & 0xffff;
		pointX += (routePoints[path][segIdx + 2] - pointX) * frac >> 16;
		pointY += (routePoints[path][segIdx + 3] - pointY) * frac >> 16;
		if (state == 0 && pointX >= 0 && pointX <= mapWidth && pointY >= 0
		    && pointY <= mapHeight) {
		    pathEntry[path] = pathPos;
		    state = 1;
		} else if (state == 1
			   && (pointX < 0 || pointX > mapWidth || pointY < 0
			       || pointY > mapHeight)) {
		    pathExit[path] = pathPos;
		    state = 2;
		}
		pathPos += 4096;
	    }
	}
	// Cells are placed one spacing apart, backwards from the entry plus startOffset spacings. With
	// startOffset 2, cell 0 is at entry + 229376, cell 2 at the entry and cell 3 before it.
	for (int path = 0; path < pathCount; path++) {
	    int offset = 0;
	    for (int cell = 0; cell < cellCount[path]; cell++) {
		cellPos[path][cell]
		    = pathEntry[path] + startOffset[path] * cellSpacing - offset;
		offset += cellSpacing;
	    }
	}
	closestDistance = 2000000;
	playerCell = 0;
	totalCells = 0;
	RaceScene.assignCellKinds(0);
	if (pathCount == 2)
	    RaceScene.assignCellKinds(1);
	savedSpeed[0] = speed[0];
	savedSpeed[1] = speed[1];
	popupKind = 0;
	triggerEvent(0);
	if (hintShown[1] == 0 && bodyRegion == 0 && regionSlot == 0)
	    requestPopup(1, cellX[0][0], 30);
	// The intro banner at speed 3 grows the bar by 9 per frame.
	startPopup(4, 3000L, 3);
    }
    
    /**
     * Chooses how two path tiles join. It measures the four pairings of their ends (anchor entries
     * 0-1 and 4-5) and takes the closest as the joint. fromX, fromY get the first tile's joining
     * end, pointX, pointY its other end, toX, toY the second tile's far end, and midAX..midBY the
     * tiles' middles (entries 2-3).
     */
    public final void selectRouteSegment(int path, int seg1, int seg2) {
	int segA = segments[path][seg1];
	int segB = segments[path][seg2];
	int d1 = distance((segments[path][seg1 + 1]
			   + FrameTable.segmentAnchors[segA][0]),
			  (segments[path][seg1 + 2]
			   + FrameTable.segmentAnchors[segA][1]),
			  (segments[path][seg2 + 1]
			   + FrameTable.segmentAnchors[segB][0]),
			  (segments[path][seg2 + 2]
			   + FrameTable.segmentAnchors[segB][1]));
	int d2 = distance((segments[path][seg1 + 1]
			   + FrameTable.segmentAnchors[segA][4]),
			  (segments[path][seg1 + 2]
			   + FrameTable.segmentAnchors[segA][5]),
			  (segments[path][seg2 + 1]
			   + FrameTable.segmentAnchors[segB][4]),
			  (segments[path][seg2 + 2]
			   + FrameTable.segmentAnchors[segB][5]));
	int d3 = distance((segments[path][seg1 + 1]
			   + FrameTable.segmentAnchors[segA][0]),
			  (segments[path][seg1 + 2]
			   + FrameTable.segmentAnchors[segA][1]),
			  (segments[path][seg2 + 1]
			   + FrameTable.segmentAnchors[segB][4]),
			  (segments[path][seg2 + 2]
			   + FrameTable.segmentAnchors[segB][5]));
	int d4 = distance((segments[path][seg1 + 1]
			   + FrameTable.segmentAnchors[segA][4]),
			  (segments[path][seg1 + 2]
			   + FrameTable.segmentAnchors[segA][5]),
			  (segments[path][seg2 + 1]
			   + FrameTable.segmentAnchors[segB][0]),
			  (segments[path][seg2 + 2]
			   + FrameTable.segmentAnchors[segB][1]));
	// A pairing must be strictly the smallest to win. Ties fall to the last case, which joins the
	// first tile's second end to the second tile's first end.
	if (d1 < d2 && d1 < d3 && d1 < d4) {
	    pointX = segments[path][seg1 + 1] + FrameTable.segmentAnchors[segA][4];
	    pointY = segments[path][seg1 + 2] + FrameTable.segmentAnchors[segA][5];
	    fromX = segments[path][seg1 + 1] + FrameTable.segmentAnchors[segA][0];
	    fromY = segments[path][seg1 + 2] + FrameTable.segmentAnchors[segA][1];
	    toX = segments[path][seg2 + 1] + FrameTable.segmentAnchors[segB][4];
	    toY = segments[path][seg2 + 2] + FrameTable.segmentAnchors[segB][5];
	} else if (d2 < d1 && d2 < d3 && d2 < d4) {
	    pointX = segments[path][seg1 + 1] + FrameTable.segmentAnchors[segA][0];
	    pointY = segments[path][seg1 + 2] + FrameTable.segmentAnchors[segA][1];
	    fromX = segments[path][seg1 + 1] + FrameTable.segmentAnchors[segA][4];
	    fromY = segments[path][seg1 + 2] + FrameTable.segmentAnchors[segA][5];
	    toX = segments[path][seg2 + 1] + FrameTable.segmentAnchors[segB][0];
	    toY = segments[path][seg2 + 2] + FrameTable.segmentAnchors[segB][1];
	} else if (d3 < d1 && d3 < d2 && d3 < d4) {
	    pointX = segments[path][seg1 + 1] + FrameTable.segmentAnchors[segA][4];
	    pointY = segments[path][seg1 + 2] + FrameTable.segmentAnchors[segA][5];
	    fromX = segments[path][seg1 + 1] + FrameTable.segmentAnchors[segA][0];
	    fromY = segments[path][seg1 + 2] + FrameTable.segmentAnchors[segA][1];
	    toX = segments[path][seg2 + 1] + FrameTable.segmentAnchors[segB][0];
	    toY = segments[path][seg2 + 2] + FrameTable.segmentAnchors[segB][1];
	} else {
	    pointX = segments[path][seg1 + 1] + FrameTable.segmentAnchors[segA][0];
	    pointY = segments[path][seg1 + 2] + FrameTable.segmentAnchors[segA][1];
	    fromX = segments[path][seg1 + 1] + FrameTable.segmentAnchors[segA][4];
	    fromY = segments[path][seg1 + 2] + FrameTable.segmentAnchors[segA][5];
	    toX = segments[path][seg2 + 1] + FrameTable.segmentAnchors[segB][4];
	    toY = segments[path][seg2 + 2] + FrameTable.segmentAnchors[segB][5];
	}
	midAX = segments[path][seg1 + 1] + FrameTable.segmentAnchors[segA][2];
	midAY = segments[path][seg1 + 2] + FrameTable.segmentAnchors[segA][3];
	midBX = segments[path][seg2 + 1] + FrameTable.segmentAnchors[segB][2];
	midBY = segments[path][seg2 + 2] + FrameTable.segmentAnchors[segB][3];
    }
    
    /**
     * Loads each font image named in FrameTable.fontImageNames except index 1. One failure stops
     * the rest.
     */
    private static void loadIcons() {
	try {
	    for (int i = 0; i < FrameTable.fontImageNames.length; i++) {
		if (i != 1)
		    iconImages[i] = Image.createImage
					("/" + FrameTable.fontImageNames[i] + ".png");
	    }
	} catch (IOException error) {
	}
    }
    
    private static void loadTables(boolean scaleMap) {
	// Builds 360-entry sine and cosine tables from a table holding 0..90 degrees, mirroring and
	// negating by quadrant; for example, sin of 120 is sineTable[60].
	for (int i = 0; i < 90; i++) {
	    sinTable[i] = FrameTable.sineTable[i];
	    sinTable[i + 90] = FrameTable.sineTable[90 - i];
	    sinTable[i + 180] = (short) -FrameTable.sineTable[i];
	    sinTable[i + 270] = (short) -FrameTable.sineTable[90 - i];
	    cosTable[i] = FrameTable.sineTable[90 - i];
	    cosTable[i + 270] = FrameTable.sineTable[i];
	    cosTable[i + 180] = (short) -FrameTable.sineTable[90 - i];
	    cosTable[i + 90] = (short) -FrameTable.sineTable[i];
	}
	// expand the run-length encoded angle table
	int pos = 0;
	// Each pair is a run length followed by the value to repeat; the runs must total no more than
	// 1002.
	for (int pair = 0; pair < FrameTable.arcRuns.length; pair += 2) {
	    for (int count = 0; count < FrameTable.arcRuns[pair];
		 count++) {
		arcTable[pos] = FrameTable.arcRuns[pair + 1];
		pos++;
	    }
	}
	// Starts the name-entry strip with letter i at 140 + 20i px, in 8.8 fixed point.
	for (int i = 0; i < letterPositions.length; i++)
	    letterPositions[i] = (i * 20 << 8) + 35840;
	if (scaleMap) {
	    // Scales map points in place from a 176 x 208 layout to the 132 x 176 screen, so this must
	    // run only once.
	    for (int i = 0; i < FrameTable.mapPoints.length; i += 2) {
		FrameTable.mapPoints[i] = FrameTable.mapPoints[i] * 132 / 176;
		FrameTable.mapPoints[i + 1]
		    = FrameTable.mapPoints[i + 1] * 176 / 208;
		FrameTable.scaledMapPoints[i]
		    = FrameTable.mapPoints[i];
		FrameTable.scaledMapPoints[i + 1]
		    = FrameTable.mapPoints[i + 1];
	    }
	}
    }
    
    /**
     * Reads a stage file: a short holding the path count minus one; then, for each path, a short
     * count of tile ints followed by those shorts; then three shorts per path for start offset,
     * pace (times 1000 into speed) and base cells. A read failure keeps whatever was read and
     * still sets pathCount.
     */
    private static void loadLevel(String path) {
	short count = 0;
	int index = 0;
	segmentCount[0] = 0;
	segmentCount[1] = 0;
	pathOffsets[0] = 0;
	pathOffsets[1] = 0;
	routeCounts[0] = 0;
	routeCounts[1] = 0;
	DataInputStream stream
	    = new DataInputStream(Runtime.getRuntime().getClass()
				  .getResourceAsStream(path));
	try {
	    short readCount;
	    count = readCount = stream.readShort();
	    segmentCount[0] = stream.readShort();
	    for (int n = 0; n < segmentCount[0]; n++)
		segments[0][n] = stream.readShort();
	    if (count == 1) {
		segmentCount[1] = stream.readShort();
		for (int n = 0; n < segmentCount[1]; n++) {
		    short value = stream.readShort();
		    segments[1][n] = value;
		}
	    }
	    for (int p = 0; p < count + 1; p++) {
		short startValue = stream.readShort();
		startOffset[p] = startValue;
		short paceValue = stream.readShort();
		speed[p] = paceValue * 1000;
		short baseValue = stream.readShort();
		baseCells[p] = baseValue;
	    }
	    stream.close();
	} catch (Exception error) {
	}
	pathCount = count + 1;
    }
    
    /**
     * Moves every cell along its path, closes gaps after removals and spawns new cells at the
     * back. It also converts positions to screen points and checks for a plain cell escaping.
     */
    private void updateCells() {
	int pushed = 0;
	int step = 0;
	// While a popup is up, only its first frame updates, since requestPopup clears popupUpdated.
	if (popupKind > 0 && popupUpdated > 0)
	    return;
	popupUpdated = 1;
	speedBoost[0] = 0;
	speedBoost[1] = 0;
	if (bannerKind == 0) {
	    for (int path = 0; path < pathCount; path++) {
		// A lead cell in the first third of its route gets 100 * (8 - pace) percent extra, so pace
		// 3 moves 6 times as fast. Past three quarters the cell is slowed by 20 percent.
		int span = pathExit[path] - pathEntry[path];
		if (cellPos[path][0] < pathEntry[path] + span / 3)
		    catchUp[path] = 100 * (8 - savedSpeed[path] / 1000);
		else if (catchUp[path] > 0)
		    catchUp[path] -= 20;
		if (cellPos[path][0]
		    > pathEntry[path] + span / 2 + span / 4)
		    speedBoost[path] = -20;
		else
		    speedBoost[path] = catchUp[path];
	    }
	}
	for (int path = 0; path < pathCount; path++) {
	    overflowFlag = false;
	    for (int cell = 0; cell < cellCount[path]; cell++) {
		int baseMove;
		step = ((baseMove = (speed[path] * speedFactor[path]))
			+ baseMove * speedBoost[path] / 100);
		if (bannerKind != 0)
		    step = 0;
		// Cells stop advancing six spacings past the exit.
		if (cellPos[path][cell] < pathExit[path] + (cellSpacing * 6))
		    cellPos[path][cell] += step;
		// Cells ahead of a removed run are pulled back half a spacing per frame until their push
		// is used up. Removing 3 cells pushes 344064, which closes in 6 frames.
		if (cellPush[path][cell] > 0) {
		    cellPos[path][cell] -= cellSpacing / 2;
		    cellPush[path][cell] -= cellSpacing / 2;
		    if (cellPush[path][cell] < 0) {
			cellPos[path][cell] -= cellPush[path][cell];
			cellPush[path][cell] = 0;
		    }
		    pushed = 1;
		    tapBlocked = false;
		}
		if (cellPos[path][cell] > pathExit[path] + (cellSpacing * 6))
		    overflowFlag = true;
	    }
	    // While nothing has overflowed, each spacing of movement appends a new cell one spacing
	    // behind the last, up to mapLimit.
	    if (!overflowFlag) {
		spawnProgress[path] += step;
		if (spawnProgress[path] >= cellSpacing) {
		    spawnProgress[path] -= cellSpacing;
		    if (cellCount[path] < mapLimit) {
			cellCount[path]++;
			cellPos[path][cellCount[path] - 1]
			    = (cellCount[path] > 1 ? cellPos[path][cellCount[path] - 2]
			       : pathEntry[path]) - cellSpacing;
			cellKind[path][cellCount[path] - 1]
			    = pickCellKind(path, cellCount[path] - 1);
		    }
		}
	    }
	    // Once a cell has overflowed, each spacing instead drops cell 0, shifts the queue forward
	    // and gives the last cell a new kind, keeping the swap indices in step.
	    if (overflowFlag) {
		spawnProgress[path] += step;
		if (spawnProgress[path] >= cellSpacing) {
		    spawnProgress[path] -= cellSpacing;
		    int cell;
		    for (cell = 0; cell < cellCount[path]; cell++) {
			if (cell < cellCount[path] - 1) {
			    cellPos[path][cell] = cellPos[path][cell + 1];
			    cellKind[path][cell] = cellKind[path][cell + 1];
			    cellPush[path][cell] = cellPush[path][cell + 1];
			    cellBlink[path][cell] = cellBlink[path][cell + 1];
			    cellWobble[path][cell] = cellWobble[path][cell + 1];
			    cellGrow[path][cell] = cellGrow[path][cell + 1];
			    cellX[path][cell] = cellX[path][cell + 1];
			    cellY[path][cell] = cellY[path][cell + 1];
			    cellPhase[path][cell] = cellPhase[path][cell + 1];
			}
		    }
		    cellPos[path][cell - 1] -= cellSpacing;
		    cellKind[path][cell - 1]
			= pickCellKind(path, cell - 1);
		    if (swapActive) {
			swapCellA[path]--;
			swapCellB[path]--;
		    }
		    tapBlocked = false;
		}
	    }
	    // A removal is finished once no cell is being pushed.
	    if (pushed == 0 && matchState[path] > 1)
		matchState[path] = 0;
	    if (matchState[path] > 0)
		tapHandled = false;
	}
	int[] pathHits = { 0, 0 };
	for (int path = 0; path < pathCount; path++) {
	    for (int cell = 0; cell < cellCount[path]; cell++) {
		int pos = cellPos[path][cell];
		cellPrevPos[path][cell] = pos;
		if ((cellKind[path][cell] == 0)
		    && (cellPos[path][cell]
			> pathExit[path] + cellSpacing * 4))
		    pathHits[path] = 1;
		// Converts route positions to x, y by linear interpolation between route points. Positions
		// before the route start or past its last step keep their old x, y.
		if (pos >= 0 && pos >> 16 < (routeCounts[path] >> 1) - 1) {
		    int frac = pos & 0xffff;
		    int seg = pos >> 16;
		    cellX[path][cell] = routePoints[path][seg * 2 + 0];
		    cellY[path][cell] = routePoints[path][seg * 2 + 1];
		    cellX[path][cell]
			+= (routePoints[path][(seg + 1) * 2 + 0]
			    - cellX[path][cell]) * frac >> 16;
		    cellY[path][cell]
			+= (routePoints[path][(seg + 1) * 2 + 1]
			    - cellY[path][cell]) * frac >> 16;
		}
	    }
	}
	// A plain (kind 0) cell more than four spacings past the exit costs a life while cells are
	// still left. The first special cell past the entry shows hint 5.
	if (bannerKind == 0) {
	    if ((pathCount == 1) && (pathHits[0] == 1) && cellsLeft > 0
		|| pathCount == 2
		   && ((pathHits[0] == 1)
		       || (pathHits[1] == 1))
		   && cellsLeft > 0)
		startPopup(3, 3000L, 1);
	    if (hintShown[5] == 0) {
		for (int cell = 0; cell < cellCount[0]; cell++) {
		    if (cellKind[0][cell] >= 5
			&& cellPos[0][cell] > pathEntry[0] + cellSpacing) {
			requestPopup(5, cellX[0][cell],
				     cellY[0][cell]);
			return;
		    }
		}
	    }
	}
    }
    
    /**
     * Picks kind 1..4 at random but never three of one kind in a row. After two cells of kind 2, a
     * roll of 2 becomes 3; after two of kind 4, a roll of 4 becomes 1.
     */
    private static int pickCellKind(int path, int cell) {
	int[] recent = new int[4];
	int kind = randomInt(4) + 1;
	recent[0] = cell > 0 ? cellKind[path][cell - 1] : 0;
	recent[1] = cell > 1 ? cellKind[path][cell - 2] : 0;
	recent[2] = cell > 2 ? cellKind[path][cell - 3] : 0;
	if (kind == recent[0] && kind == recent[1] && ++kind == 5)
	    kind = 1;
	return kind;
    }
    
    /**
     * Reports whether a held direction key lies within tolerance degrees of the angle between the
     * two points, as given by angleBetween turned back by 90. The right-key window wraps around 0.
     */
    public final boolean isDirectionPressed(int x1, int y1, int x2,
					    int y2, int tolerance) {
	int angle;
	if ((angle = angleBetween(x1, y1, x2, y2) - 90) < 0)
	    angle += 360;
	if (upKey && angle > 270 - tolerance && angle < 270 + tolerance)
	    return true;
	if (rightKey && (angle >= 359 - tolerance || angle < tolerance))
	    return true;
	if (downKey && angle >= 90 - tolerance && angle < 90 + tolerance)
	    return true;
	if (leftKey && angle >= 180 - tolerance
	    && angle <= 180 + tolerance)
	    return true;
	return false;
    }
    
    /**
     * For each obstacle on the current path, pushes closestDistance out of its span. Inside the
     * first half it snaps back to the start (plus half a spacing for kind 28); inside the second
     * half it snaps to one spacing past the end. Either way obstacleBlocked becomes 1.
     */
    public final void updateObstacles() {
	obstacleBlocked = -1;
	for (int obstacle = 0; obstacle < obstacleDataSize; obstacle += 10) {
	    if (bannerKind == 0 && hintShown[8] == 0)
		requestPopup(8, obstacleData[obstacle + 2],
			     obstacleData[obstacle + 3]);
	    if (currentPath == obstacleData[obstacle + 1]) {
		int half = obstacleData[obstacle + 9] - obstacleData[obstacle + 4] >> 1;
		int offsetX = 0;
		if (obstacleData[obstacle] == 28)
		    offsetX = cellSpacing >> 1;
		if (closestDistance > obstacleData[obstacle + 4] + offsetX
		    && closestDistance < obstacleData[obstacle + 4] + half) {
		    closestDistance = obstacleData[obstacle + 4] + offsetX;
		    obstacleBlocked = 1;
		}
		if (closestDistance < obstacleData[obstacle + 9] + cellSpacing
		    && closestDistance > obstacleData[obstacle + 4] + half) {
		    closestDistance = obstacleData[obstacle + 9] + cellSpacing;
		    obstacleBlocked = 1;
		}
	    }
	}
    }
    
    /**
     * Draws the avatar, moves the camera after it and draws the hit flash.
     */
    private void drawAvatar(Graphics graphics) {
	graphics.drawImage(avatarImage, (avatarX - (avatarSize >> 1) + 1 + cameraX),
			   (avatarY - (avatarSize >> 1) + 1 + cameraY), 0);
	// Vertically the camera jumps to keep the avatar at y 88; horizontally it eases 1 px per frame
	// towards x 66. Both stay within the map.
	if ((avatarY + cameraY > 88) && (cameraY > -mapHeight / 2 + 2))
	    cameraY -= avatarY + cameraY - 88;
	else if ((avatarY + cameraY < 88) && (cameraY < 0))
	    cameraY += 88 - (avatarY + cameraY);
	if (cameraY + mapHeight < 176)
	    cameraY = -(mapHeight - 176);
	if (cameraY > 0)
	    cameraY = 0;
	if ((avatarX + cameraX > 66) && (cameraX > 132 - mapWidth))
	    cameraX--;
	if ((avatarX + cameraX < 66) && (cameraX < 0))
	    cameraX++;
	if (cameraX > 0)
	    cameraX = 0;
	if (cameraX + mapWidth < 132)
	    cameraX = -(mapWidth - 132);
	// No flash is drawn while play is paused by a popup.
	if (sessionStart > 0L)
	    return;
	int radius = (avatarSize >> 1) - 6;
	long flashLeft;
	// The flash ring shrinks over time. With avatarSize 38 the radius is 13 at 75 frames left and
	// 5 at 30.
	int flashRadius = (int) ((flashLeft = flashTimer) * radius / 75L);
	if (flashTimer > 0L) {
	    if (flashTimer > 60L)
		graphics.setColor(16711680 + (frameCount & 1) * 65535);
	    else
		graphics.setColor(16711680 + flashRadius * 3084);
	    for (int ring = 0; ring < 4; ring++) {
		graphics.fillRect((avatarX - ring + 1 + cameraX),
				  (avatarY - ring - flashRadius + 1 + cameraY),
				  ring * 2, 1);
		graphics.fillRect((avatarX - ring + 1 + cameraX),
				  (avatarY + ring + flashRadius + cameraY),
				  ring * 2, 1);
		graphics.fillRect((avatarX - ring - flashRadius + 1 + cameraX),
				  (avatarY - ring + 1 + cameraY),
				  1, ring * 2);
		graphics.fillRect((avatarX + ring + flashRadius + cameraX),
				  (avatarY - ring + 1 + cameraY), 1, ring * 2);
	    }
	    multiplier++;
	    flashTimer -= 1L;
	}
    }
    
    /**
     * Finds at most one run to remove per frame, marks it blinking, sets chain or combo state and
     * scores it. Nothing new is searched while a run is pending on any path.
     */
    private void findMatches() {
	chainActive = 0;
	bonusCell = -1;
	wildBonus = 0;
	if (matchState[0] > 0 || matchState[1] > 0)
	    return;
	matchStart[0] = -1;
	matchEnd[0] = -1;
	matchStart[1] = -1;
	matchEnd[1] = -1;
	int pendingKind = -1;
	// a pending chain or clear removes the next visible run of that kind
	for (int path = 0; path < pathCount; path++) {
	    if (chainKind[path] > 0)
		pendingKind = chainKind[path];
	    else if (clearFlag[path] > 0)
		pendingKind = 0;
	    if (pendingKind >= 0) {
		// The pending run starts at the first on-screen cell of the pending kind and extends over
		// following on-screen cells equal to chainKind. Only the first path with a pending request
		// is handled in a frame, and a request that finds nothing is cancelled.
		for (int cell = 0; cell < cellCount[path]; cell++) {
		    if ((cellKind[path][cell] == pendingKind) && cellX[path][cell] >= 0 && cellX[path][cell] <= mapWidth
			&& cellY[path][cell] >= 0 && cellY[path][cell] <= mapHeight) {
			matchStart[path] = cell;
			matchEnd[path] = cell;
			int next = cell + 1;
			while (next < cellCount[path]) {
			    if ((cellKind[path][next] == chainKind[path])
				&& cellX[path][next] >= 0 && cellX[path][next] <= mapWidth
				&& cellY[path][next] >= 0 && cellY[path][next] <= mapHeight) {
				matchEnd[path] = next;
				next++;
			    } else {
				matchState[path] = 1;
				for (int blink = matchStart[path]; blink < matchEnd[path] + 1; blink++)
				    cellBlink[path][blink] = 1;
				return;
			    }
			}
		    }
		}
		if (matchStart[path] == -1) {
		    chainKind[path] = 0;
		    clearFlag[path] = 0;
		}
		return;
	    }
	}
	for (int path = 0; path < pathCount; path++) {
	    if (cellCount[path] < 3)
		return;
	    // Scans windows of four cells. Kinds 0 (wild), 5 (bonus) and 6 (star) all count as wild,
	    // and at most one wild is allowed in a window.
	    for (int cell = 0; cell < cellCount[path] - 3; cell++) {
		int wildCount = 0;
		int wildCell = -1;
		bonusCell = -1;
		int starCell = -1;
		if (cellCount[path] >= 4) {
		    for (int cellA = cell; cellA < cell + 4; cellA++) {
			if (cellKind[path][cellA] == 0
			    || cellKind[path][cellA] >= 5) {
			    wildCount++;
			    if (cellKind[path][cellA] == 6)
				starCell = cellA;
			    else if (cellKind[path][cellA] == 5)
				bonusCell = cellA;
			    else
				wildCell = cellA;
			}
		    }
		}
		if (wildCount <= 1) {
		    // Three equal kinds at cell..cell+2 make a run. It extends over cell+3 if that cell is
		    // wild or equal, and over cell+4 when cell+3 is equal; kinds 1,1,1,2 give the run
		    // 0..2.
		    if (wildCount == 0 && (cellKind[path][cell] == cellKind[path][cell + 1]) && cellKind[path][cell] == cellKind[path][cell + 2]) {
			matchStart[path] = cell;
			matchEnd[path] = cell + 2;
			if (cellCount[path] >= 4
			    && ((cellKind[path][cell + 3] == 0)
				|| cellKind[path][cell + 3] >= 5
				|| cellKind[path][cell + 3] == cellKind[path][cell])) {
			    matchEnd[path] = cell + 3;
			    wildCell = pickIndexIfZero(path, cell + 3, wildCell);
			    bonusCell = pickIndexIfFive(path, cell + 3, bonusCell);
			    starCell = pickIndexIfSix(path, cell + 3, starCell);
			}
			if (cell + 4 < cellCount[path]
			    && ((cellKind[path][cell + 4] == 0)
				|| (cellKind[path][cell + 4] >= 5)
				|| cellKind[path][cell + 4] == cellKind[path][cell])
			    && cellKind[path][cell + 3] == cellKind[path][cell]) {
			    matchEnd[path] = cell + 4;
			    wildCell = pickIndexIfZero(path, cell + 4, wildCell);
			    bonusCell = pickIndexIfFive(path, cell + 4, bonusCell);
			    starCell = pickIndexIfSix(path, cell + 4, starCell);
			}
			// A second run found at the same time widens this one and sets the combo bonus.
			scanAlternatives();
			if (altStart[path] < matchStart[path] && altStart[path] != -1)
			    matchStart[path] = altStart[path];
			if (altEnd[path] > matchEnd[path] && altEnd[path] != -1)
			    matchEnd[path] = altEnd[path];
			matchState[path] = 1;
			for (int cellA = matchStart[path]; cellA < matchEnd[path] + 1; cellA++)
			    cellBlink[path][cellA] = 1;
			// A star in the run makes its other kind the chain kind, so the next run of that kind
			// is also removed.
			if (starCell >= 0) {
			    for (int cellA = matchStart[path]; cellA < matchEnd[path] + 1; cellA++) {
				if (cellA != starCell) {
				    chainKind[path] = cellKind[path][cellA];
				    break;
				}
			    }
			    chainActive = 1;
			    scoreHit(path, cellX[path][matchStart[path]],
				     cellY[path][matchStart[path]], -1);
			    return;
			}
			scoreHit(path, cellX[path][matchStart[path]],
				 cellY[path][matchStart[path]], wildCell);
			return;
		    }
		    // Otherwise three equal kinds at cell+1..cell+3 make a run, extended over up to two
		    // more wild or equal cells.
		    if (cellCount[path] >= 4
			&& wildCount == 0
			&& cellKind[path][cell + 1] == cellKind[path][cell + 2]
			&& (cellKind[path][cell + 1]
			    == cellKind[path][cell + 3])) {
			matchStart[path] = cell + 1;
			matchEnd[path] = cell + 3;
			if (cell + 4 < cellCount[path]
			    && ((cellKind[path][cell + 4] == 0)
				|| (cellKind[path][cell + 4] >= 5)
				|| (cellKind[path][cell + 4]
				    == cellKind[path][cell + 1]))) {
			    matchEnd[path] = cell + 4;
			    wildCell = pickIndexIfZero(path, cell + 4, wildCell);
			    bonusCell = pickIndexIfFive(path, cell + 4, bonusCell);
			    starCell = pickIndexIfSix(path, cell + 4, starCell);
			    if (cell + 5 < cellCount[path]) {
				if (cellKind[path][cell + 5] == cellKind[path][cell + 1])
				    matchEnd[path] = cell + 5;
				if (cellKind[path][cell + 4] != 0
				    && cellKind[path][cell + 4] < 5
				    && (cellKind[path][cell + 5] == 0
					|| cellKind[path][cell + 5] >= 5)) {
				    matchEnd[path] = cell + 5;
				    wildCell = pickIndexIfZero(path, cell + 5, wildCell);
				    bonusCell = pickIndexIfFive(path, cell + 5, bonusCell);
				    starCell = pickIndexIfSix(path, cell + 5, starCell);
				}
			    }
			}
			scanAlternatives();
			if (altStart[path] < matchStart[path] && altStart[path] != -1)
			    matchStart[path] = altStart[path];
			if (altEnd[path] > matchEnd[path] && altEnd[path] != -1)
			    matchEnd[path] = altEnd[path];
			matchState[path] = 1;
			for (int cellA = matchStart[path]; cellA < matchEnd[path] + 1; cellA++)
			    cellBlink[path][cellA] = 1;
			if (starCell >= 0) {
			    for (int cellA = matchStart[path]; cellA < matchEnd[path] + 1; cellA++) {
				if (cellA != starCell) {
				    chainKind[path] = cellKind[path][cellA];
				    break;
				}
			    }
			    chainActive = 1;
			    scoreHit(path, cellX[path][matchStart[path]],
				     cellY[path][matchStart[path]], -1);
			    return;
			}
			scoreHit(path, cellX[path][matchStart[path]],
				 cellY[path][matchStart[path]], wildCell);
			return;
		    }
		    int sameCount = 0;
		    int sameKind = -1;
		    // A window with one wild and three equal kinds makes a four-cell run: kinds 3,0,3,3
		    // give 0..3, plus cell+4 if it also matches.
		    if (wildCount == 1) {
			for (int cellA = cell; cellA < cell + 4; cellA++) {
			    if (cellKind[path][cellA] != 0
				&& cellKind[path][cellA] < 5 && sameKind == -1) {
				sameKind = cellKind[path][cellA];
				sameCount = 1;
			    } else if (cellKind[path][cellA] == sameKind)
				sameCount++;
			}
			if (sameCount == 3) {
			    matchStart[path] = cell;
			    matchEnd[path] = cell + 3;
			    if (cell + 4 < cellCount[path]
				&& (cellKind[path][cell + 4] == sameKind))
				matchEnd[path] = cell + 4;
			    matchState[path] = 1;
			    scanAlternatives();
			    if (altStart[path] < matchStart[path]
				&& altStart[path] != -1)
				matchStart[path] = altStart[path];
			    if (altEnd[path] > matchEnd[path])
				matchEnd[path] = altEnd[path];
			    for (int cellA = matchStart[path]; cellA < matchEnd[path] + 1; cellA++)
				cellBlink[path][cellA] = 1;
			    if (starCell >= 0) {
				chainKind[path] = sameKind;
				chainActive = 1;
				scoreHit(path, cellX[path][matchStart[path]],
					 cellY[path][matchStart[path]], -1);
				return;
			    }
			    scoreHit(path, cellX[path][matchStart[path]],
				     cellY[path][matchStart[path]], wildCell);
			    return;
			}
		    }
		}
	    }
	}
	// A frame with no run ends the second-stage chain.
	comboStage = 0;
	if (comboReset == 1)
	    comboActive = 0;
    }
    
    /**
     * Looks for a second run on the path outside the main one, using the same window rules. On
     * finding one it records its range, sets comboBonus to 3, copies a wild or bonus cell inside
     * it, and stops.
     */
    private void scanAlternatives() {
	altStart[0] = -1;
	altEnd[0] = -1;
	altStart[1] = -1;
	altEnd[1] = -1;
	comboBonus = 0;
	for (int path = 0; path < pathCount; path++) {
	    if (cellCount[path] < 3)
		return;
	    for (int cell = 0; cell < cellCount[path] - 3; cell++) {
		if (cell < matchStart[path] || cell > matchEnd[path]) {
		    int wildCount = 0;
		    int wildCell = -1;
		    int specialCell = -1;
		    if (cellCount[path] >= 4) {
			for (int cellA = cell; cellA < cell + 4; cellA++) {
			    if (cellKind[path][cellA] == 0
				|| cellKind[path][cellA] >= 5) {
				wildCount++;
				if (cellKind[path][cellA] >= 5)
				    specialCell = cellA;
				else
				    wildCell = cellA;
			    }
			}
		    }
		    if (wildCount <= 1) {
			if (wildCount == 0
			    && cellKind[path][cell] == cellKind[path][cell + 1]
			    && (cellKind[path][cell]
				== cellKind[path][cell + 2])) {
			    if (cell != matchStart[path]) {
				altStart[path] = cell;
				altEnd[path] = cell + 2;
				if (cellCount[path] >= 4
				    && (cellKind[path][cell + 3] == 0
					|| cellKind[path][cell + 3] >= 5)) {
				    altEnd[path] = cell + 3;
				    wildCell = pickIndexIfZero(path, cell + 3, wildCell);
				}
				if (wildCell != -1)
				    wildBonus = wildCount;
				comboBonus = 3;
				if (specialCell >= 0)
				    bonusCell = specialCell;
				return;
			    }
			} else if (cellCount[path] >= 4 && wildCount == 0
				   && (cellKind[path][cell + 1] == cellKind[path][cell + 2])
				   && (cellKind[path][cell + 1] == cellKind[path][cell + 3])) {
			    if (cell + 1 != matchStart[path]) {
				altStart[path] = cell + 1;
				altEnd[path] = cell + 3;
				if (cell + 4 < cellCount[path]
				    && (cellKind[path][cell + 4] == 0
					|| cellKind[path][cell + 4] >= 5)) {
				    altEnd[path] = cell + 4;
				    wildCell = pickIndexIfZero(path, cell + 4, wildCell);
				}
				if (wildCell != -1)
				    wildBonus = wildCount;
				comboBonus = 3;
				if (specialCell >= 0)
				    bonusCell = specialCell;
				return;
			    }
			} else {
			    int sameCount = 0;
			    int sameKind = -1;
			    if (wildCount == 1) {
				for (int cellA = cell; cellA < cell + 4; cellA++) {
				    if (cellKind[path][cellA] != 0
					&& cellKind[path][cellA] < 5 && sameKind == -1) {
					sameKind = cellKind[path][cellA];
					sameCount = 1;
				    } else if (cellKind[path][cellA] == sameKind)
					sameCount++;
				}
				if (sameCount == 3
				    && cell != matchStart[path]) {
				    altStart[path] = cell;
				    altEnd[path] = cell + 3;
				    if (wildCell != -1)
					wildBonus = wildCount;
				    comboBonus = 3;
				    if (specialCell >= 0)
					bonusCell = specialCell;
				    return;
				}
			    }
			}
		    }
		}
	    }
	}
    }
    
    /**
     * Returns cell when its kind is wild (0), else fallback, so a later wild replaces one already
     * recorded.
     */
    private static int pickIndexIfZero(int path, int cell, int fallback) {
	if (cellKind[path][cell] == 0)
	    return cell;
	return fallback;
    }
    
    /**
     * Same test for a bonus cell (kind 5).
     */
    private static int pickIndexIfFive(int path, int cell, int fallback) {
	if (cellKind[path][cell] == 5)
	    return cell;
	return fallback;
    }
    
    /**
     * Same test for a star cell (kind 6).
     */
    private static int pickIndexIfSix(int path, int cell, int fallback) {
	if (cellKind[path][cell] == 6)
	    return cell;
	return fallback;
    }
    
    /**
     * Gives a random reward. Roll 0 gives 1000 points. Roll 1 freezes the path for 150 frames once
     * its lead is past 10 spacings, else gives 1000 points. Roll 2 clears wild cells, always once
     * the lead is past 20 spacings and one time in three before that; otherwise it gives 1000
     * points.
     */
    private void resolveHit(int path, int x1, int y1) {
	int roll = randomInt(3);
	int rollTwo = 3;
	if (cellPos[path][0] > (pathEntry[path] + cellSpacing * 20))
	    rollTwo = 1;
	if (roll == 0) {
	    showMessage(6, x1, y1 - 16);
	    scores[3] += 1000;
	    return;
	}
	if (roll == 1) {
	    if (cellPos[path][0] > (pathEntry[path] + cellSpacing * 10)) {
		freezeTicks[path] = 150L;
		showMessage(7, x1, y1 - 16);
		return;
	    }
	    showMessage(6, x1, y1 - 16);
	    scores[3] += 1000;
	    return;
	}
	if (randomInt(rollTwo) == 0) {
	    clearFlag[path] = 1;
	    showMessage(8, x1, y1 - 16);
	    return;
	}
	showMessage(6, x1, y1 - 16);
	scores[3] += 1000;
    }
    
    /**
     * Scores a run. The first run after a quiet frame scores 25 x (comboBonus + 1) x multiplier,
     * or 125 once comboActive is set; a run formed while the previous one still counts scores 250.
     * A wild cell doubles first- and second-stage points and raises combo points to 150. With
     * comboBonus 3, multiplier 2 and a wild, a first-stage hit adds 400 and shows 200 X 2.
     */
    private void scoreHit(int path, int hitX, int hitY, int wildCell) {
	if (wildBonus > 0)
	    wildCell = 1;
	// multiplier rises when closestDistance is in the last tenth of the current path's span.
	if (closestDistance
	    > (pathExit[currentPath]
	       - (pathExit[currentPath] - pathEntry[currentPath]) / 10))
	    multiplier++;
	hitY += 20;
	if (bonusCell >= 0) {
	    resolveHit(path, hitX, hitY + 32);
	    playEffect(-1);
	} else if (chainActive > 0) {
	    showMessage(4, hitX, hitY);
	    playEffect(-1);
	}
	// comboStage and comboActive stay set after a hit. findMatches clears comboStage on a frame
	// with no run, and clears comboActive only when comboReset is 1.
	if (comboStage == 0) {
	    if (comboActive > 0) {
		showMessage(3, hitX, hitY - 16);
		scores[2]++;
		if (wildCell >= 0) {
		    showMessage(150 * (comboBonus + 1), hitX, hitY - 16);
		    bonusScores[2] += 150 * (comboBonus + 1) * multiplier;
		} else {
		    showMessage(125 * (comboBonus + 1), hitX, hitY - 16);
		    bonusScores[2] += 125 * (comboBonus + 1) * multiplier;
		}
		playEffect(0);
		requestPopup(4, hitX, hitY);
		startFlash();
	    } else {
		playEffect(0);
		showMessage(1, hitX, hitY - 16);
		scores[0]++;
		bonusScores[0] += 25 * (comboBonus + 1) * multiplier;
		if (wildCell >= 0)
		    showMessage(50 * (comboBonus + 1), hitX, hitY - 16);
		else
		    showMessage(25 * (comboBonus + 1), hitX, hitY - 16);
		if (wildCell >= 0) {
		    bonusScores[0] += 25 * (comboBonus + 1) * multiplier;
		    requestPopup(2, hitX, hitY);
		} else
		    requestPopup(2, hitX, hitY);
		startFlash();
	    }
	    comboStage = 1;
	    comboActive = 1;
	    comboReset = 0;
	} else if (comboStage == 1) {
	    showMessage(2, hitX, hitY - 16);
	    scores[1]++;
	    bonusScores[1] += 250 * (comboBonus + 1) * multiplier;
	    if (wildCell >= 0)
		showMessage(500 * (comboBonus + 1), hitX, hitY - 16);
	    else
		showMessage(250 * (comboBonus + 1), hitX, hitY - 16);
	    if (wildCell >= 0) {
		bonusScores[1] += 250 * (comboBonus + 1) * multiplier;
		requestPopup(3, hitX, hitY);
	    } else
		requestPopup(3, hitX, hitY);
	    startFlash();
	}
	if (comboBonus > 0)
	    showMessage(5, hitX, hitY);
    }
    
    // advances the blink of matched cells and removes them once it finishes
    private static void removeMatches() {
	if (popupKind > 0)
	    return;
	// One flag serves all paths. A run is removed when its blink counter wraps from 7 to 0, on the
	// seventh frame after it was marked.
	int stillBlinking = 1;
	for (int path = 0; path < pathCount; path++) {
	    if (matchState[path] != 0) {
		for (int cell = 0; cell < cellCount[path]; cell++) {
		    if (cellBlink[path][cell] > 0) {
			cellBlink[path][cell]++;
			cellBlink[path][cell] &= 7;
			if (cellBlink[path][cell] == 0)
			    stillBlinking = 0;
		    }
		}
		// A run at the end of the queue just shortens it. Otherwise the later cells' kinds and
		// positions move down over it, and every earlier cell gets a push of the removed length so
		// updateCells pulls it back into the gap. x and y are recomputed from positions every
		// frame.
		if (stillBlinking != 1) {
		    int removedCount = matchEnd[path] - matchStart[path] + 1;
		    if (matchState[path] == 1) {
			if (matchEnd[path] == cellCount[path] - 1) {
			    cellCount[path] = matchStart[path];
			    matchState[path]++;
			} else {
			    for (int shift = 0; shift < cellCount[path] - 1; shift++) {
				if (matchEnd[path] + 1 + shift >= cellCount[path])
				    break;
				cellKind[path][matchStart[path] + shift]
				    = cellKind[path][matchEnd[path] + 1 + shift];
				cellPos[path][matchStart[path] + shift]
				    = cellPos[path][matchEnd[path] + 1 + shift];
			    }
			    matchState[path]++;
			    cellCount[path] -= removedCount;
			    for (int cell = 0; cell < matchStart[path]; cell++)
				cellPush[path][cell] = removedCount * cellSpacing;
			    matchState[path]++;
			}
		    }
		}
	    }
	}
    }
    
    /**
     * Draws scroll arrows centred in the span: leftOn draws an up-pointing triangle left of
     * centre, rightOn a down-pointing one right of centre, each size px wide.
     */
    private static void drawArrows(Graphics graphics, int x, int width, int y,
				   int leftOn, int rightOn, int size,
				   int color) {
	int arrowY = y - 2;
	int leftX = x + (width >> 1) - size - 2;
	int rightX = x + (width >> 1) + 2;
	graphics.setColor(color);
	if (leftOn > 0) {
	    graphics.drawLine(leftX, arrowY, leftX + size, arrowY);
	    graphics.drawLine(leftX + (size >> 1), arrowY - (size >> 1),
			      leftX + size, arrowY);
	    graphics.drawLine(leftX, arrowY, (leftX + (size >> 1)),
			      arrowY - (size >> 1));
	}
	if (rightOn > 0) {
	    graphics.drawLine(rightX, arrowY - (size >> 1),
			      rightX + size, arrowY - (size >> 1));
	    graphics.drawLine(rightX + (size >> 1), arrowY,
			      rightX + size, arrowY - (size >> 1));
	    graphics.drawLine(rightX, arrowY - (size >> 1),
			      rightX + (size >> 1), arrowY);
	}
    }
    
    /**
     * Sums glyph widths. FrameTable.fontWidths holds source x and width for each character from
     * space upwards. Codes above 160 count 7 px, characters past the table 4 px, and others their
     * width plus spacing.
     */
    private static int measureText(String text, int fontIndex) {
	int length = text.length();
	int width = 0;
	int[] widths = FrameTable.fontWidths[fontIndex];
	int spacing = FrameTable.fontSpacing[fontIndex];
	for (int ch = 0; ch < length; ch++) {
	    int glyph;
	    if ((glyph = text.charAt(ch) - 32) > 128)
		width += 7;
	    else {
		if (glyph >= widths.length)
		    glyph = -1;
		if (glyph == -1)
		    width += 4;
		else
		    width += widths[(glyph << 1) + 1] + spacing;
	    }
	}
	return width;
    }
    
    // splits text into lines no wider than maxWidth, honouring newlines
    private static void wrapText(String text, int maxWidth, int fontIndex) {
	int length = text.length();
	textLines = new Vector();
	int lineStart = 0;
	int wordStart = 0;
	int newlineAt = text.indexOf("\n", 0);
	try {
	    // Greedy wrap: the line grows a word at a time. When the text up to the next space is too
	    // wide and the line already has a word, the line is emitted up to the previous word. A
	    // newline before the next space forces a break there, and the rest is emitted at the end.
	    while (lineStart < length) {
		if (wordStart >= length) {
		    textLines.addElement(text.substring(lineStart, wordStart));
		    lineStart = length;
		} else {
		    int spaceAt;
		    // With no space left, the measurement runs to the second-to-last character.
		    if ((spaceAt = text.indexOf(" ", wordStart)) == -1)
			spaceAt = length - 1;
		    if (newlineAt != -1 && spaceAt > newlineAt) {
			int lineWidth;
			if ((lineWidth
			     = measureText(text.substring(lineStart,
							  newlineAt),
					   fontIndex))
			    > maxWidth && wordStart > lineStart) {
			    textLines.addElement(text.substring(lineStart,
								wordStart - 1));
			    lineStart = wordStart;
			}
			textLines.addElement(text.substring(lineStart,
							    newlineAt));
			lineStart = newlineAt + 1;
			wordStart = lineStart;
			newlineAt = text.indexOf("\n", lineStart);
		    } else {
			int lineWidth;
			if ((lineWidth
			     = measureText(text.substring(lineStart,
							  spaceAt),
					   fontIndex))
			    > maxWidth && wordStart > lineStart) {
			    textLines.addElement(text.substring(lineStart,
								wordStart - 1));
			    lineStart = wordStart;
			} else
			    wordStart = spaceAt + 1;
		    }
		}
	    }
	} catch (Exception error) {
	    // Any failure keeps the lines built so far.
	    System.out.println("Error Size " + textLines.size());
	}
    }
    
    // draws one line horizontally centred, clipped to the given band
    private void drawTextClipped(Graphics graphics, String text, int y,
				 int clipTop, int clipHeight, int fontIndex) {
	// Font 0 is drawn as font 4. The first pass measures the line to centre it; the second draws
	// each glyph by clipping to its cell and offsetting the font image by the glyph's source x.
	if (fontIndex == 0)
	    fontIndex = 4;
	if (iconImages[2] == null)
	    loadIcons();
	int textWidth = 0;
	int lineH = FrameTable.fontHeights[fontIndex];
	int shiftY = 0;
	int shiftMode = 3;
	int length = text.length();
	int[] widths = FrameTable.fontWidths[fontIndex];
	int baseY = FrameTable.fontBaseline[fontIndex];
	int spacing = FrameTable.fontSpacing[fontIndex];
	int iconRow = FrameTable.fontImageIndex[fontIndex];
	if (fontIndex == 4)
	    shiftMode = 1;
	for (int ch = 0; ch < length; ch++) {
	    int glyph = text.charAt(ch) - 32;
	    accentIndex = -1;
	    if (glyph > 128)
		textWidth += 7;
	    else if (glyph >= widths.length)
		textWidth += 4;
	    else
		textWidth += widths[(glyph << 1) + 1] + spacing;
	}
	int startX = 132 - textWidth >> 1;
	for (int ch = 0; ch < length; ch++) {
	    int code;
	    // Characters above 160 map to base glyphs: code 159 to 59, code 129 to 60, and accented
	    // ones through accentCodes to accentBases, remembering which accent to add.
	    if ((code = text.charAt(ch) - 32) > 128) {
		if (code == 159)
		    code = 59;
		else if (code != 129) {
		    int map = 0;
		    while (map < FrameTable.accentCodes.length) {
			if (code == FrameTable.accentCodes[map]) {
			    code = FrameTable.accentBases[map];
			    accentIndex = map;
			    break;
			}
			map++;
		    }
		} else
		    code = 60;
	    }
	    // In font 4, glyphs above 52 come from a second strip, so the image is drawn 9 px higher
	    // and 229 px further right.
	    if (fontIndex == 4) {
		if (code > 52) {
		    baseY = -9;
		    shiftY = -229;
		} else {
		    baseY = 0;
		    shiftY = 0;
		}
	    }
	    if (code << 1 >= widths.length)
		code = -1;
	    if (code == -1)
		startX += 4;
	    else {
		// The glyph's clip is trimmed to the band from clipTop to clipTop + clipHeight.
		if (y < clipTop)
		    graphics.setClip(startX, clipTop,
				     widths[(code << 1) + 1],
				     lineH - (clipTop - y));
		else if (y + lineH > clipTop + clipHeight)
		    graphics.setClip(startX, y,
				     widths[(code << 1) + 1],
				     lineH - (y + lineH - (clipTop + clipHeight)));
		else
		    graphics.setClip(startX, y,
				     widths[(code << 1) + 1],
				     lineH);
		// Accent 17 starts its glyph's clip 3 px lower.
		if (accentIndex == 17)
		    graphics.setClip(startX, y + 3,
				     widths[(code << 1) + 1],
				     lineH);
		graphics.drawImage(iconImages[iconRow],
				   startX - (widths[code << 1] + shiftY),
				   y + baseY, 0);
		if (accentIndex >= 0) {
		    if (code > 59)
			drawAccent(graphics, fontIndex, accentIndex, startX, y, shiftMode,
				  clipTop, clipHeight);
		    else
			drawAccent(graphics, fontIndex, accentIndex, startX, y, 1,
				  clipTop, clipHeight);
		}
		accentIndex = -1;
		if (code < widths.length)
		    startX += widths[(code << 1) + 1] + spacing;
	    }
	}
	graphics.setClip(0, 0, 132, 176);
    }
    
    // draws the accent mark over a glyph, with a dark shadow first
    private static void drawAccent(Graphics graphics, int fontIndex, int accent,
				  int x, int y, int shift, int clipTop,
				  int clipHeight) {
	// Each accent shape is a list of line segments, four ints each. The shadow is drawn 1 px to
	// the right in black and the mark on top in the font's accent colour, both clipped only
	// vertically.
	int[][] lines = FrameTable.accentLines[fontIndex];
	int shape = FrameTable.accentShapes[accent];
	graphics.setClip(0, clipTop, 132, clipHeight);
	graphics.setColor(0);
	for (int i = 0; i < lines[shape].length; i += 4)
	    graphics.drawLine(x + lines[shape][i] + 1, y + lines[shape][i + 1] + shift,
			      x + lines[shape][i + 2] + 1,
			      y + lines[shape][i + 3] + shift);
	graphics.setColor(FrameTable.accentColors[fontIndex]);
	for (int i = 0; i < lines[shape].length; i += 4)
	    graphics.drawLine(x + lines[shape][i], y + lines[shape][i + 1] + shift,
			      x + lines[shape][i + 2], y + lines[shape][i + 3] + shift);
    }
    
    /**
     * Left-aligned version of drawTextClipped, starting at x. In font 4 the second strip is offset
     * 228 px, and glyphs 59 and 60 stay on the first strip.
     */
    private void drawText(Graphics graphics, String text, int x, int y,
			  int clipTop, int clipHeight, int fontIndex) {
	if (fontIndex == 0)
	    fontIndex = 4;
	if (iconImages[2] == null)
	    loadIcons();
	int drawY = 0;
	int lineH = FrameTable.fontHeights[fontIndex];
	int[] widths = FrameTable.fontWidths[fontIndex];
	int baseY = FrameTable.fontBaseline[fontIndex];
	int spacing = FrameTable.fontSpacing[fontIndex];
	int iconRow = FrameTable.fontImageIndex[fontIndex];
	int length = text.length();
	int shiftMode = 3;
	if (fontIndex == 4)
	    shiftMode = 1;
	for (int ch = 0; ch < length; ch++) {
	    int code = text.charAt(ch) - 32;
	    accentIndex = -1;
	    if (code > 128) {
		if (code == 159)
		    code = 59;
		else if (code != 129) {
		    int map = 0;
		    while (map < FrameTable.accentCodes.length) {
			if (code == FrameTable.accentCodes[map]) {
			    code = FrameTable.accentBases[map];
			    accentIndex = map;
			    break;
			}
			map++;
		    }
		} else
		    code = 60;
	    }
	    if (fontIndex == 4) {
		if (code <= 52 || code == 59 || code == 60) {
		    baseY = 0;
		    drawY = 0;
		} else {
		    baseY = -9;
		    drawY = -228;
		}
	    }
	    if (code << 1 >= widths.length)
		code = -1;
	    if (code == -1)
		x += 4;
	    else {
		if (y < clipTop)
		    graphics.setClip(x, clipTop,
				     widths[(code << 1) + 1],
				     lineH - (clipTop - y));
		else if (y + lineH > clipTop + clipHeight)
		    graphics.setClip(x, y,
				     widths[(code << 1) + 1],
				     lineH - (y + lineH - (clipTop + clipHeight)));
		else
		    graphics.setClip(x, y, widths[(code << 1) + 1],
				     lineH);
		graphics.drawImage(iconImages[iconRow],
				   x - (widths[code << 1] + drawY),
				   y + baseY, 0);
		if (accentIndex >= 0) {
		    if (code > 59)
			drawAccent(graphics, fontIndex, accentIndex, x, y, shiftMode,
				  clipTop, clipHeight);
		    else
			drawAccent(graphics, fontIndex, accentIndex, x, y, 1, clipTop,
				  clipHeight);
		}
		accentIndex = -1;
		if (code < widths.length >> 1)
		    x += widths[(code << 1) + 1] + spacing;
	    }
	}
	graphics.setClip(0, 0, 132, 176);
    }
    
    // record layout: 8 names, 8 scores from the name end, fixed fields from byte 88
    private void syncRecords(int mode) {
	int offset = 0;
	try {
	    recordStore = RecordStore.openRecordStore("hsvacc", true);
	    // An empty store or mode 1 writes; otherwise the record is read back. Eight names of six
	    // characters take 56 bytes and the scores 32, ending exactly at byte 88, so longer names
	    // would reach the fixed fields.
	    if (recordStore.getNumRecords() == 0 || mode == 1) {
		for (int entry = 0; entry < 8; entry++)
		    offset = writeString(saveBytes, FrameTable.highScoreNames[entry], offset);
		writeInts(saveBytes, offset, 0, FrameTable.highScores, 8);
		saveBytes[88] = (byte) keyControls;
		// In restart mode, progress bytes 89-97 and the organ flags are left as saveBytes already
		// holds them.
		if (!restarting) {
		    saveBytes[89] = (byte) organIndex;
		    saveBytes[90] = (byte) stageIndex;
		    // The total is stored in three little-endian bytes, so it can hold up to 16777215.
		    saveBytes[91] = (byte) (scores[4] & 0xff);
		    saveBytes[92] = (byte) (scores[4] >> 8 & 0xff);
		    saveBytes[93] = (byte) (scores[4] >> 16 & 0xff);
		    saveBytes[94] = (byte) lives;
		    saveBytes[95] = (byte) gameSaved;
		    saveBytes[96] = (byte) bodyRegion;
		    saveBytes[97] = (byte) regionSlot;
		}
		saveBytes[98] = (byte) organsUnlocked;
		if (!restarting) {
		    for (int k = 0; k < organsDone.length; k++)
			saveBytes[99 + k] = (byte) organsDone[k];
		}
		// Hint flags follow the organ flags, then the hints setting.
		int flagBase = 99 + organsDone.length;
		int s;
		for (s = 0; s < 12; s++)
		    saveBytes[flagBase + s] = (byte) hintShown[s];
		saveBytes[flagBase + s] = (byte) hintsOn;
		if (recordStore.getNumRecords() == 0)
		    recordStore.addRecord(saveBytes, 0, 128);
		else
		    recordStore.setRecord(1, saveBytes, 0, 128);
	    } else {
		saveBytes = recordStore.getRecord(1);
		for (int entry = 0; entry < 8; entry++)
		    offset = readString(saveBytes, offset, FrameTable.highScoreNames,
					entry);
		readInts(saveBytes, offset, 0, FrameTable.highScores, 8);
		keyControls = saveBytes[88];
		organIndex = saveBytes[89];
		stageIndex = saveBytes[90];
		// Bytes are signed in Java, so each score byte gets 256 added when negative; small fields
		// are read as they are.
		scores[4] = saveBytes[91];
		if (scores[4] < 0)
		    scores[4] = 256 + scores[4];
		int hi;
		if ((hi = saveBytes[92]) < 0)
		    hi = 256 + hi;
		scores[4] += hi << 8;
		int top;
		if ((top = saveBytes[93]) < 0)
		    top = 256 + top;
		scores[4] += top << 16;
		lives = saveBytes[94];
		gameSaved = saveBytes[95];
		bodyRegion = saveBytes[96];
		regionSlot = saveBytes[97];
		organsUnlocked = saveBytes[98];
		int k;
		for (k = 0; k < organsDone.length; k++)
		    organsDone[k] = saveBytes[99 + k];
		int flagBase = 99 + k;
		int s;
		for (s = 0; s < 12; s++)
		    hintShown[s] = saveBytes[flagBase + s];
		hintsOn = saveBytes[flagBase + s];
	    }
	    recordStore.closeRecordStore();
	} catch (Exception error) {
	}
    }
    
    /**
     * Stores count ints as four little-endian bytes each, starting from offset + base, and returns
     * the offset after them.
     */
    private static int writeInts(byte[] buffer, int offset, int base,
				 int[] values, int count) {
	for (int v = 0; v < count; v++) {
	    buffer[offset + base] = (byte) (values[v] & 0xff);
	    buffer[offset + base + 1]
		= (byte) (values[v] >> 8 & 0xff);
	    buffer[offset + base + 2]
		= (byte) (values[v] >> 16 & 0xff);
	    buffer[offset + base + 3]
		= (byte) (values[v] >> 24 & 0xff);
	    offset += 4;
	}
	return offset;
    }
    
    /**
     * Reverses writeInts, turning each signed byte into 0..255 before shifting it into place.
     */
    private static int readInts(byte[] buffer, int offset, int base,
				int[] values, int count) {
	for (int v = 0; v < count; v++) {
	    values[v] = buffer[offset + base];
	    if (values[v] < 0)
		values[v] = 256 + values[v];
	    int b1;
	    if ((b1 = buffer[offset + base + 1]) < 0)
		b1 = 256 + b1;
	    values[v] += b1 << 8;
	    int b2;
	    if ((b2 = buffer[offset + base + 2]) < 0)
		b2 = 256 + b2;
	    values[v] += b2 << 16;
	    int b3;
	    if ((b3 = buffer[offset + base + 3]) < 0)
		b3 = 256 + b3;
	    values[v] += b3 << 24;
	    offset += 4;
	}
	return offset;
    }
    
    /**
     * Writes a length byte and the low 8 bits of each character, and returns the offset after the
     * string.
     */
    private int writeString(byte[] buffer, String text, int offset) {
	charScratch = text.toCharArray();
	buffer[offset] = (byte) text.length();
	offset++;
	for (int c = 0; c < text.length(); c++) {
	    buffer[offset] = (byte) charScratch[c];
	    offset++;
	}
	return offset;
    }
    
    /**
     * Reads back a length byte and that many bytes as characters into target[index].
     */
    private int readString(byte[] buffer, int offset, String[] target,
			   int index) {
	byte length = buffer[offset];
	offset++;
	charScratch = new char[length];
	for (int c = 0; c < length; c++) {
	    charScratch[c] = (char) buffer[offset];
	    offset++;
	}
	target[index] = String.valueOf(charScratch);
	return offset;
    }
    
    /**
     * True when the score beats any of the eight, which for a sorted table means it beats the
     * last.
     */
    private static boolean isNewHighScore(int score) {
	for (int slot = 0; slot < 8; slot++) {
	    if (score > FrameTable.highScores[slot])
		return true;
	}
	return false;
    }
    
    /**
     * Inserts before the first lower score, shifting the rest down and dropping the eighth, and
     * records the rank for highlighting. An equal score goes below the existing one.
     */
    private static void insertScore(String name, int score) {
	for (int slot = 0; slot < 8; slot++) {
	    if (score > FrameTable.highScores[slot]) {
		highlightRank = slot;
		for (int shift = 7; shift > slot; shift--) {
		    FrameTable.highScoreNames[shift]
			= FrameTable.highScoreNames[shift - 1];
		    FrameTable.highScores[shift]
			= FrameTable.highScores[shift - 1];
		}
		FrameTable.highScores[slot] = score;
		FrameTable.highScoreNames[slot] = name;
		return;
	    }
	}
    }
    
    /**
     * Returns 0..bound-1. A bound of 0 throws inside and yields 0.
     */
    public static int randomInt(int bound) {
	int result;
	try {
	    result = Math.abs(random.nextInt() % bound);
	} catch (Exception error) {
	    result = 0;
	}
	return result;
    }
    
    /**
     * Returns the distance times 128: (0,0) to (3,4) gives 640. The squared sum must fit in an
     * int, so points more than about 360 px apart overflow.
     */
    public final int distance(int x1, int y1, int x2, int y2) {
	int sx1 = x1 << 7;
	int sy1 = y1 << 7;
	int sx2 = x2 << 7;
	int sy2 = y2 << 7;
	int dx = sx1 - sx2;
	int dy = sy1 - sy2;
	return isqrt(dx * dx + dy * dy);
    }
    
    /**
     * Returns an angle in degrees 0..359 for the vector from the second point to the first. It
     * uses the smaller component's share of the length, times 1000, as an index into arcTable,
     * then picks the quadrant from the signs. Coordinates are scaled by 256, which limits points
     * to about 180 px apart.
     */
    public final int angleBetween(int x1, int y1, int x2, int y2) {
	int turn = 0;
	int sx1 = x1 << 8;
	int sy1 = y1 << 8;
	int sx2 = x2 << 8;
	int sy2 = y2 << 8;
	int dx = sx1 - sx2;
	int dy = sy1 - sy2;
	int len;
	if ((len = isqrt(dx * dx + dy * dy)) < 1)
	    len = 1;
	int angle;
	if (Math.abs(dx) < Math.abs(dy)) {
	    int ratio;
	    if ((ratio = dx * 1000 / len) < 0) {
		ratio = -ratio;
		turn = 1;
	    }
	    // In this branch, a ratio at or past the table length wraps back.
	    if (ratio >= arcTable.length)
		ratio -= arcTable.length;
	    angle = arcTable[ratio];
	    if (turn == 1)
		angle = 90 - angle;
	    else if (dx >= 0)
		angle = 270 + angle;
	    if (dy < 0)
		angle = 180 - angle;
	} else {
	    int ratio;
	    if ((ratio = dy * 1000 / len) < 0) {
		ratio = -ratio;
		turn = 1;
	    }
	    angle = arcTable[ratio];
	    if (turn == 1)
		angle = 180 - angle;
	    if (dx > 0)
		angle = 360 - angle;
	}
	if (angle >= 360)
	    angle -= 360;
	if (angle < 0)
	    angle += 360;
	return angle;
    }
    
    // integer square root: table estimate refined by Newton steps
    private static int isqrt(int value) {
	// Values are split by size so the table index stays in range. Large values take one or two
	// Newton steps from the table seed, and a final check lowers the result when its square is too
	// big. Negative values give 0.
	if (value >= 65536) {
	    if (value >= 16777216) {
		int seed;
		if (value >= 268435456) {
		    if (value >= 1073741824)
			seed = FrameTable.sqrtTable[value >> 24] << 8;
		    else
			seed = FrameTable.sqrtTable[value >> 22] << 7;
		} else if (value >= 67108864)
		    seed = FrameTable.sqrtTable[value >> 20] << 6;
		else
		    seed = FrameTable.sqrtTable[value >> 18] << 5;
		int guess1;
		int guess2;
		if ((guess2
		     = (guess1 = seed + 1 + value / seed >> 1)
		       + 1 + value / guess1 >> 1)
		    * guess2 > value) {
		    guess2--;
		    return guess2;
		}
		return guess2;
	    }
	    int seed;
	    if (value >= 1048576) {
		if (value >= 4194304)
		    seed = FrameTable.sqrtTable[value >> 16] << 4;
		else
		    seed = FrameTable.sqrtTable[value >> 14] << 3;
	    } else if (value >= 262144)
		seed = FrameTable.sqrtTable[value >> 12] << 2;
	    else
		seed = FrameTable.sqrtTable[value >> 10] << 1;
	    int guess;
	    if ((guess = seed + 1 + value / seed >> 1) * guess
		> value) {
		guess--;
		return guess;
	    }
	    return guess;
	}
	if (value >= 256) {
	    int root;
	    if (value >= 4096) {
		if (value >= 16384)
		    root = FrameTable.sqrtTable[value >> 8] + 1;
		else
		    root = (FrameTable.sqrtTable[value >> 6] >> 1) + 1;
	    } else if (value >= 1024)
		root = (FrameTable.sqrtTable[value >> 4] >> 2) + 1;
	    else
		root = (FrameTable.sqrtTable[value >> 2] >> 3) + 1;
	    if (root * root > value) {
		root--;
		return root;
	    }
	    return root;
	}
	if (value >= 0)
	    return FrameTable.sqrtTable[value] >> 4;
	return 0;
    }
    
    /**
     * Sets one flag per recognised key. Number keys 2, 4, 6 and 8 and the canvas game actions both
     * give directions, and one key may set several flags.
     */
    protected final void keyPressed(int code) {
	keyCode = code;
	if (keyCode == -4)
	    selectKey = true;
	if (keyCode == -1)
	    fireKey = true;
	if (keyCode == -26 || keyCode == 53)
	    confirmKey = true;
	if (keyCode == 50)
	    upKey = true;
	if (keyCode == 56)
	    downKey = true;
	if (keyCode == 52)
	    leftKey = true;
	if (keyCode == 54)
	    rightKey = true;
	if (keyCode == 35)
	    starKey = true;
	if (keyCode == -8)
	    backKey = true;
	switch (getGameAction(code)) {
	case 1:
	    upKey = true;
	    return;
	case 2:
	    leftKey = true;
	    return;
	case 5:
	    rightKey = true;
	    return;
	case 6:
	    downKey = true;
	    break;
	}
    }
    
    /**
     * Any release clears every flag and keyCode, so releasing one of two held keys drops both.
     */
    public final void keyReleased(int code) {
	keyCode = 0;
	leftKey = false;
	rightKey = false;
	upKey = false;
	downKey = false;
	fireKey = false;
	selectKey = false;
	confirmKey = false;
	starKey = false;
	backKey = false;
    }
    
    /**
     * Starts the menu music only when it is not already playing, and counts it as playing only
     * while sound is on.
     */
    private static void resumeMusic() {
	soundPlayer.stopSounds();
	Screen.currentSound = -1;
	if (!musicPlaying)
	    soundPlayer.playMusic(0, -1);
	if (soundOn == 1)
	    musicPlaying = true;
    }
    
    private static void pauseMusic() {
	if (musicPlaying)
	    soundPlayer.stopMusic();
	musicPlaying = false;
    }
    
    /**
     * Effects are muted on the language menu and the sound prompt.
     */
    public static void playEffect(int effect) {
	if (screenState != 40 && screenState != 19)
	    soundPlayer.playEffect(effect);
    }
    
    /**
     * Demo mode stays on unless the trimmed application property has a fixed hash value. In demo
     * mode the purchase URL is looked up.
     */
    final void checkDemo() {
	demoMode = true;
	String appProperty;
	int hashCode;
	if ((appProperty = Genetix.instance.getAppProperty("HO-Demo")) != null
	    && (hashCode = appProperty.trim().hashCode()) == -1436048459)
	    demoMode = false;
	if (demoMode)
	    hasPurchaseUrl();
    }
    
    /**
     * Reads the purchase URL for the language; without one, nothing else is set. The setup
     * property enables buying from the menu, on exit, or both, and a label property replaces the
     * default label word.
     */
    private void loadBuyInfo() {
	String localeCode = localeCodes[languageCode];
	purchaseUrl
	    = Genetix.instance.getAppProperty("HO-URL-" + localeCode);
	if (!hasPurchaseUrl())
	    return;
	String appProperty;
	if ((appProperty = Genetix.instance.getAppProperty("HO-BuySetup")) != null) {
	    String setup;
	    if ((setup = appProperty.toLowerCase()).indexOf("menu") >= 0)
		menuBuy = true;
	    if (setup.indexOf("exit") >= 0)
		exitBuy = true;
	}
	hasPurchase = menuBuy || exitBuy;
	buyLabel = readWord(161);
	String appProperty1;
	if ((appProperty1 = Genetix.instance.getAppProperty
			("HO-Label-" + localeCodes[languageCode]))
	    != null && appProperty1.length() > 0)
	    buyLabel = appProperty1;
    }
    
    /**
     * Reads the URL property for the language, stores an empty string when it is missing, and
     * reports whether it is non-empty.
     */
    private static boolean hasPurchaseUrl() {
	purchaseUrl
	    = Genetix.instance.getAppProperty
	       ("HO-URL-" + localeCodes[languageCode]);
	if (purchaseUrl == null)
	    purchaseUrl = "";
	if (purchaseUrl.length() > 0)
	    return true;
	return false;
    }
    
    /**
     * Hands the URL to platformRequest and returns its answer; failures return false.
     */
    private static boolean openPurchaseUrl() {
	boolean opened = false;
	try {
	    opened = Genetix.instance.platformRequest(purchaseUrl);
	} catch (Exception error) {
	    Exception copy = error;
	    error.printStackTrace();
	}
	return opened;
    }
    
    /**
     * Loads the language file named name plus "." plus the locale: an int length, then that many
     * bytes, read until all have arrived. It wraps the bytes in a stream for readWord.
     */
    private void loadBabble(String name, int index) {
	try {
	    languageCode = (byte) (index & 0x7fff);
	    InputStream resourceAsStream
		= getClass().getResourceAsStream(name
						 + "."
						 + localeCodes[languageCode]);
	    DataInputStream stream;
	    int length;
	    babbleBytes
		= new byte[length = (stream
				     = new DataInputStream(resourceAsStream))
				    .readInt()];
	    int got = 0;
	    while ((got += stream.read(babbleBytes, got, length - got)) < length) {
	    }
	    stream.close();
	} catch (Exception error) {
	    System.out.println("ERROR: Couldn't load babble file."
			       + error);
	}
	babbleStream = new DataInputStream(new ByteArrayInputStream(babbleBytes));
    }
    
    // looks up string number index in the loaded language file
    private static String readWord(int index) {
	try {
	    // Reset returns to the start of the bytes. The index table holds one int per word, giving
	    // the distance from just after that int to the word; the word has 2 more bytes before its
	    // UTF string.
	    babbleStream.reset();
	    babbleStream.skip(index << 2);
	    babbleStream.skip(babbleStream.readInt());
	    babbleStream.skip(2L);
	    return babbleStream.readUTF();
	} catch (IOException error) {
	    System.out.println("Couldn't find word " + index + " "
			       + error);
	    return null;
	}
    }
}

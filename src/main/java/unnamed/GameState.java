package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared game state: record store, resources, texts, menu choices and battle settings.
 * (provisional skeleton: bodies are filled in below)
 */
public final class GameState extends RecordStoreLoader
{
	static GameState instance;
	private Game game;

	// (a) record store, settings, menu selection
	public boolean savedState;
	public long totalPausedTime;
	public int mode;
	public static int languageIndex;
	public static boolean musicOn = true;
	public static byte[][] saveData = new byte[14][3];
	public static int[] slotIds = new int[4];
	public static int[] slotColors = new int[4];
	public static int[] slotCounts = new int[4];
	public static int unlockedMask = 1;
	public static int completedMask = 1;
	public static int levelIndex;
	public static int subIndex;
	public static int selectedColumn;
	public static int selectedLine;
	public static long selectionTimer;
	public static int colorIndex;
	public static int tempoIndex;
	public static int speedIndex;
	public static int mapIndex;
	public static boolean soundOn;

	// (b) images, sheets, fonts, frame tables, colours
	public static Image titleImage, logoImage, logoHighlight, splashImage, iconSheet, weaponPanel,
		turnAnimation, freeCameraIcon;
	public Image crosshair;
	public static SpriteSheet font, boldFont, smallFont;
	public static SpriteSheet arrows, sideArrows, starSprite, narrowPips, smallPips, widePips, offIcon,
		tileSprite, splashA, splashB, splashC, markerSprite;
	public static SpriteSheet defaultSprite, explodeSprite, groundSprite, dirtSprite, rockSprite, bombSprite,
		smokeSprite, sparkSprite, dustSprite, flameSprite, arrowSprite, crateSprite, chainSprite,
		bubbleSprite, coinSprite, boxSprite, ballSprite, pipeSprite, ropeSprite, crawlSprite, fallSprite,
		jumpSprite, cloudSprite, girderSprite;
	public static byte[] idleFrames, walkFrames, runFrames, climbFrames, dieFrames, jumpFrames, fallFrames,
		hurtFrames, spinFrames, spawnFrames;
	public static int[] palette = { 0xE03030, 0x3060E0, 0x30C030, 0xE0C020 };

	// (c) texts
	public static String[] texts = new String[78];
	public static String[] creditLines;
	public static String[] weaponNames = new String[49];
	public static String[] slotNames = new String[45];
	public String[] unitKinds = { "" };

	// (d) battle setup and state
	public static TeamSpawner[] sides = new TeamSpawner[8];
	public static int sideCount;
	public TileMap level;
	public static boolean bonusMode;
	public static boolean challengeMode;
	public static int objectiveType;
	public static int objectiveMet;
	public static int playerWon;
	public boolean hasSavedGame;
	public static boolean bonusWeapons;
	public static boolean customLayout;
	public static int layoutId;
	public static byte defaultWeapon = 7;
	public static int totalTurns;
	public static boolean jetpackUsed;
	public static int[] teamSideCounts = new int[4];
	public static long battleTimer;

	// (g) battle runtime settings and constants
	public static long startTime;
	public static int labelMode;
	public static int viewMode;
	public static boolean hudToggle;
	public static boolean alertEnabled;
	public static boolean alertActive;
	public static boolean replay;
	public static int replayState;
	public static boolean noDamage;
	public static int timeStep = 82;
	public static int walkStep = 82;
	public static int flightStep = 82;
	public static int friction = 3686;
	public static int windFactor = 4096;
	public static int pi = 12868;
	public static int ANGLE_SCALE = 12868;
	public static int EXPIRE_NEVER = 1638;
	public static int EXPIRE_TIMED = 1638;
	public static int EXPIRE_LANDED = 1638;
	public static int EXPIRE_BOUNCE = 2867;

	// (e) helpers
	public Random random = new Random();

	// (f) TileMap-facing
	public Image backgroundImage;
	public Graphics bufferGraphics;
	public Image[] tileImages;
	public Image themeTiles0, themeTiles1, themeObject1, themeObject2;
	public static int tilesetWidth, tilesetHeight;
	public int[][] skyTopColors, skyBottomColors;
	public static byte skyTopIndex, skyBottomIndex;
	public static boolean cloudsEnabled = true;
	public static boolean presetPositions;

	public GameState(Game game, String rmsName)
	{
		super(rmsName);
		this.game = game;
		instance = this;
		try {
			checkEmpty();
		}
		catch (Exception ex) {
			empty = true;
		}
	}

	public void onCreate() throws Exception {}
	public void onLoad() throws Exception {}

	public final void start() {}
	public final boolean restoreSave() { return true; }
	public final void saveState() {}
	public static void saveLanguage() {}
	public static void reloadLanguage() {}
	public final void saveSettings() throws Exception {}
	public final void resetSelection() {}
	public static void reset() {}
	public final void load() {}
	public final int queueLength() { return 0; }
	public final int queueDepth() { return 0; }
	public final void flushQueue() {}
	public final int countFilled() { return 0; }
	public final void playFeedback() {}
	public final int countActors(int id) { return 0; }
	public final void trimActors() {}
	public final int countAt(int id) { return 0; }
	public final void resetPosition() {}
	public final void emitEffect(int channel, int id) {}
	public final void refreshHud() {}
	public final void startRound() {}
	public final byte turnLength() { return 30; }
	public final int getElapsedSeconds() { return (tempoIndex + 1) * 300; }
	public static int itemIndex(int weaponId) { return 0; }
	public final int randomRange(int min, int max) { return min; }
	public static int interpolate(long now, long start, int duration, int from, int to) { return from; }
	public static void drawBox(Graphics g, int x, int y, int w, int h) {}
	public final void drawLabel(Graphics g, int x, int y, String s, int rgb, boolean centred) {}
	public final void drawSoftKeys(Graphics g) {}
	public final void drawTitleBar(Graphics g) {}
	public final void paint(Graphics g) {}
	public final Image[] sliceImage(Image src, int x, int y, int w, int h, int tileW, int tileH) { return null; }
}

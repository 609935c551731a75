package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/*
**
** GameState
** *********
** Everything the screens share: the record store (language, music, weapon scheme, team 0's
** names, progress), the images, sprite sheets, fonts and frame tables, the texts of the chosen
** language, the menu's choices and the battle's settings, the sound, and small helpers.
** Game makes the only instance; the static members are reached as GameState.x.
**
** Records: 1 = settings (language, music, weapon scheme, team 0's names),
**          2 = progress (challenge and campaign masks).
**
*/
public final class GameState extends RecordStoreLoader
{
	//
	// the only instance, for the static methods that need the store
	//
	static GameState instance;

	private Game game;

	//
	// loading
	//
	private int loadStep;

	//
	// record store, settings, menu selection
	//
	public boolean recordsRead;     // the stored records were read back (first run)
	public long totalPausedTime;    // milliseconds spent paused, summed by Game
	public int mode;                // set to 0 by Game when a battle is hidden

	public static int languageIndex;        // 0 EN, 1 FR, 2 IT, 3 DE, 4 ES
	public static boolean musicOn = true;   // the Options music switch

	// the weapon scheme: row per weapon (see itemIndex), [0] ammo (-1 unlimited),
	// [1] delay in rounds, [2] crate weight
	public static byte[][] weaponScheme = {
		{-1, 0, 0},   // 14
		{-1, 0, 0},   // 7, the default weapon
		{ 2, 2, 2},   // 2
		{ 1, 2, 2},   // 9
		{ 2, 1, 3},   // 26
		{ 2, 0, 2},   // 43
		{ 3, 0, 3},   // 15
		{ 3, 0, 3},   // 17
		{ 2, 1, 3},   // 18
		{ 1, 4, 1},   // 28
		{ 2, 2, 2},   // 39
		{ 2, 1, 2},   // 40
		{ 3, 0, 3},   // 21
		{ 2, 0, 2}    // 0
	};

	// the four team slots of the menu, which the battle reads as they are: team id (0-3 human,
	// 4-8 computer, 9 empty), alliance colour 0-3, units 0-4
	public static int[] slotIds = new int[4];
	public static int[] slotColors = new int[4];
	public static int[] slotCounts = new int[4];

	public static int challengeMask = 1;    // bit i: challenge level i is playable
	public static int missionMask = 1;      // bit i: campaign mission i is playable
	public static int levelIndex;           // selected challenge level 0-11
	public static int missionIndex;         // selected campaign mission 0-8
	public static int selectedColumn;
	public static int selectedLine;
	public static long selectionTimer;

	// the custom match's options
	public static int turnTimeIndex = 2;   // turn time, index into TURN_SECONDS
	public static int matchTimeIndex = 1;  // match time, (matchTimeIndex+1)*5 minutes
	public static int energyIndex;         // energy 100 + 50*energyIndex
	public static int mapIndex;            // landscape 0-1, -1 random
	public static boolean bonusWeaponsOn;  // the yes/no option (texts[45]), read by the battle as bonusWeapons

	private static final byte[] TURN_SECONDS = {15, 20, 30, 45, 60, 90};

	//
	// images, sheets, fonts, frame tables, colours
	//
	public static Image titleImage, logoImage, logoHighlight, splashImage, iconSheet, weaponPanel,
		turnAnimation, freeCameraIcon;
	public Image crosshair;
	public static SpriteSheet font, boldFont, smallFont;
	public static SpriteSheet arrows, sideArrows, starSprite, narrowPips, smallPips, widePips, offIcon,
		tileSprite, splashA, splashB, splashC, markerSprite;
	public static SpriteSheet unitSprite, explodeSprite, groundSprite, dirtSprite, rockSprite, bombSprite,
		smokeSprite, sparkSprite, dustSprite, flameSprite, arrowSprite, crateSprite, chainSprite,
		bubbleSprite, coinSprite, planeSprite, ballSprite, pipeSprite, ropeSprite, weaponCrateSprite, toolCrateSprite,
		energyCrateSprite, cloudSprite, girderSprite;
	// frames of unitSprite per unit phase (dieFrames: explodeSprite, spawnFrames: dirtSprite)
	public static byte[] idleFrames, walkFrames, runFrames, climbFrames, dieFrames, jumpFrames, fallFrames,
		hurtFrames, spinFrames, spawnFrames;
	public static int[] palette = {0xE04040, 0x4060E0, 0x40C040, 0xE0C040};

	// glyphs from code 32 up to the last one SpriteSheet.charToGlyph gives (255 -> 156)
	private static final int GLYPHS = 157;

	//
	// texts, one file per language: lines 0-77 texts, 78-126 weapon names, 127-171 team
	// and unit names (team t: line 127+5t, then its four units)
	//
	private static final String[] LANGUAGES = {
		"/res/lang/en.txt", "/res/lang/fr.txt", "/res/lang/it.txt", "/res/lang/de.txt", "/res/lang/es.txt"
	};
	public static String[] texts = new String[78];
	public static String[] creditLines = new String[0];
	public static String[] weaponNames = new String[49];
	public static String[] slotNames = new String[45];
	private static String[] defaultNames = new String[45];
	private static boolean namesEdited;    // team 0's names were changed in the name editor
	public String[] probeNames = {""};     // name of the computer's invisible probe unit

	//
	// battle setup and state
	//
	public static TeamSpawner[] sides = new TeamSpawner[8];
	public static int sideCount;
	public TileMap level;
	public static boolean campaignMode;
	public static boolean challengeMode;
	public static int objectiveType;
	public static int objectiveMet;
	public static int playerWon;
	public boolean generatedTerrain;       // the battle's terrain is generated (41 load steps, else 13)
	public static boolean bonusWeapons;
	public static boolean customLayout;    // TeamSpawner places units at the spots of layoutId
	public static int layoutId;
	public static byte defaultWeapon = 7;
	public static int totalTurns;
	public static boolean jetpackUsed;
	public static int[] teamSideCounts = new int[4];
	public static long battleTimer;

	//
	// battle runtime settings and constants (fixed point: 4096 = 1.0)
	//
	public static long startTime;          // base of the actors' clocks, set when a battle starts
	public static int labelMode;           // 0 name and energy over units, 1 energy, 2 name, 3 neither (key 7)
	public static int viewMode;
	public static boolean hudToggle;
	public static boolean alertEnabled;    // no signal while the computer thinks
	public static boolean alertActive;
	public static boolean replay;          // no replays: crates are picked up as usual
	public static int replayState;
	public static boolean silentBounces;   // bounces make no sound
	public static int timeStep = 205;      // longest physics sub-step, 0.05 s: a 35 ms frame is one
	                                       // step (a body moves whole pixels per step, so shorter
	                                       // steps would leave slow flights such as the jetpack's still)
	public static int walkStep = 410;      // 0.1 s: the computer's walk probe moves at 30 px/s and
	                                       // needs a pixel of travel per sub-step to move at all
	public static int flightStep = 205;    // as timeStep, for the computer's shot probe
	public static int friction = 3891;     // 0.95 of the sliding speed kept per sub-step
	public static int blastFalloff = 4096; // blast push falls to 0 at half the target's width
	public static int pi = 12868;          // pi, also for degrees to radians
	// bounce factors kept of the speed on a rebound (PhysicsBody multiplies by them)
	public static int BOUNCE_LOW = 410;       // 0.1: units, mines, kind 16. A body on the ground
	                                            // moves (and hits it) only at a pixel per sub-step of
	                                            // 0.025 s or more, so at 45 px/s at most: it rebounds
	                                            // under 5 px/s, which PhysicsBody counts as rest
	public static int BOUNCE_HALF = 2048;     // 0.5: kind 14
	public static int BOUNCE_MEDIUM = 1229;   // 0.3: kind 15
	public static int BOUNCE_HIGH = 2867;     // 0.7: kind 18

	//
	// helpers
	//
	public Random random = new Random();

	//
	// TileMap-facing
	//
	public Image backgroundImage;          // the whole 384x256 map
	public Graphics bufferGraphics;
	public Image[] tileImages;
	public Image themeTiles0, themeTiles1, themeObject1, themeObject2;
	public static int tilesetWidth = 160, tilesetHeight = 32;   // five 32x32 tiles
	public int[][] skyTopColors = {{20, 40, 120}, {60, 30, 100}, {10, 90, 170}};
	public int[][] skyBottomColors = {{210, 160, 120}, {240, 210, 160}, {160, 210, 240}};
	public static byte skyTopIndex, skyBottomIndex;
	public static boolean cloudsEnabled = true;
	public static boolean presetPositions;  // theme objects at the mission's fixed spots

	//
	// sound: GameState owns the only AudioPlayer. Game.run pumps it every frame through
	// soundCount()/updateSound(); in the menu resumeMusic() keeps the music playing while musicOn;
	// stopSound() (pause, loading) and startRound() (music off, battle) stop it.
	//
	private static final String[] SOUNDS = {
		"/res/snd/music.mid", "/res/snd/blast.mid", "/res/snd/bounce.mid", "/res/snd/rise1.mid", "/res/snd/rise2.mid"
	};
	private static final int[] SOUND_IDS = {0, 1, 2, 3, 4};
	private static final int SND_MUSIC = 0;
	private static final int SND_BLAST = 1;
	private static final int SND_BOUNCE = 2;
	private static final int SND_RISE = 3;
	public AudioPlayer audio;
	private boolean musicRequested;

	/*
	**
	** Ctor
	** ****
	** Leaves ready what is used before load() first runs: empty, the random helpers, the slots
	** and names, font and titleImage.
	**
	*/
	public GameState(Game game, String rmsName)
	{
		super(rmsName);
		this.game = game;
		// Set before anything else: reloadLanguage reads its file through instance.getClass(), so
		// the language below cannot load without it.
		instance = this;
		try
		{
			// A store that cannot even be checked is treated as empty, so the game starts as on a
			// first run (language screen).
			checkEmpty();
		}
		catch(Exception ex)
		{
			empty = true;
		}
		// Slots, texts and the title font must exist before load() first runs, because the title
		// screen draws with them.
		resetSelection();
		reloadLanguage();
		font = glyphFont("/res/img/font.png", 6, 8);
		titleImage = image("/res/img/title.png");
	}

	//
	// record store
	//
	public void onCreate() throws Exception
	{
		// The first record added gets id 1 and the second id 2, which are the ids onLoad and
		// writeRecord use.
		byte[] data = settingsRecord();
		store.addRecord(data, 0, data.length);
		data = progressRecord();
		store.addRecord(data, 0, data.length);
	}

	public void onLoad() throws Exception
	{
		// Must read exactly what settingsRecord writes, in the same order: a byte, a boolean, 14x3
		// bytes, a boolean, then five UTF strings.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		languageIndex = in.readByte();
		musicOn = in.readBoolean();
		for(int k = 0; k < 14; k++)
			for(int c = 0; c < 3; c++)
				weaponScheme[k][c] = in.readByte();
		namesEdited = in.readBoolean();
		// All five names are always read so the stream stays in step; they replace the defaults
		// only when namesEdited was stored.
		for(int i = 0; i < 5; i++)
		{
			String s = in.readUTF();
			if(namesEdited)
				slotNames[i] = s;
		}
		in.close();
		// A store holding only record 1 leaves both masks as they are.
		if(store.getNumRecords() >= 2)
		{
			in = new DataInputStream(new ByteArrayInputStream(store.getRecord(2)));
			// The | 1 keeps challenge level 0 (and mission 0 below) playable whatever the stored
			// mask holds.
			challengeMask = in.readInt() | 1;
			missionMask = in.readInt() | 1;
			in.close();
		}
	}

	/**
	 * Layout read back by onLoad: 45 bytes, then five names of 2 length bytes plus their UTF-8
	 * bytes each.
	 */
	private byte[] settingsRecord() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(languageIndex);
		out.writeBoolean(musicOn);
		for(int k = 0; k < 14; k++)
			for(int c = 0; c < 3; c++)
				out.writeByte(weaponScheme[k][c]);
		out.writeBoolean(namesEdited);
		for(int i = 0; i < 5; i++)
			out.writeUTF(slotNames[i] == null ? "" : slotNames[i]);
		out.close();
		return bytes.toByteArray();
	}

	private byte[] progressRecord() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(challengeMask);
		out.writeInt(missionMask);
		out.close();
		return bytes.toByteArray();
	}

	private void writeRecord(int id, byte[] data) throws Exception
	{
		// A record counts as present once the store has at least id records; otherwise the next
		// added record is expected to receive this id.
		if(store.getNumRecords() >= id)
			store.setRecord(id, data, 0, data.length);
		else
			store.addRecord(data, 0, data.length);
	}

	//
	// rewrites both records
	//
	public final void saveRecords() throws Exception
	{
		open(false);
		writeRecord(1, settingsRecord());
		writeRecord(2, progressRecord());
		close();
	}

	//
	// rewrites the progress record
	//
	public final void writeProgress() throws Exception
	{
		open(false);
		writeRecord(2, progressRecord());
		close();
	}

	//
	// first run: the store gets its default records
	//
	public final void start()
	{
		try
		{
			open(false);
			close();
		}
		catch(Exception ex) {}
	}

	//
	// reads the stored records back; false when the store cannot be read
	//
	public final boolean restoreSave()
	{
		try
		{
			open(true);
			close();
			return true;
		}
		catch(Exception ex)
		{
			return false;
		}
	}

	public static void saveLanguage()
	{
		// A failed write is ignored, and the first-run flag is still cleared.
		try
		{
			instance.saveRecords();
		}
		catch(Exception ex) {}
		// the next start goes straight to the menu
		instance.empty = false;
	}

	//
	// texts, weapon names and default names of languageIndex; team 0's edited names stay
	//
	public static void reloadLanguage()
	{
		int lang = languageIndex;
		// An index outside 0-4 falls back to the first file (EN).
		if(lang < 0 || lang >= LANGUAGES.length)
			lang = 0;
		String[] lines = readLines(LANGUAGES[lang]);
		for(int i = 0; i < 78; i++)
			texts[i] = line(lines, i);
		for(int i = 0; i < 49; i++)
			weaponNames[i] = line(lines, 78 + i);
		for(int i = 0; i < 45; i++)
		{
			defaultNames[i] = line(lines, 127 + i);
			// Only slots 0-4 (team 0 and its units) keep edited names; every other name follows
			// the language.
			if(i >= 5 || !namesEdited || slotNames[i] == null)
				slotNames[i] = defaultNames[i];
		}
	}

	private static String line(String[] lines, int i)
	{
		// A short or missing file gives "" for the lines it lacks instead of failing.
		return i < lines.length ? lines[i] : "";
	}

	// the lines of a UTF-8 text resource, without line ends
	private static String[] readLines(String path)
	{
		Vector lines = new Vector();
		try
		{
			// A missing resource gives a null stream, the reader constructor then throws, and the
			// catch leaves whatever lines were already collected (none here).
			InputStream stream = instance.getClass().getResourceAsStream(path);
			InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
			StringBuffer sb = new StringBuffer();
			char[] buf = new char[256];
			int n;
			while((n = reader.read(buf, 0, buf.length)) > 0)
			{
				for(int i = 0; i < n; i++)
				{
					// Only '\n' ends a line; '\r' is dropped, so files with CR LF endings read the
					// same.
					if(buf[i] == '\n')
					{
						lines.addElement(sb.toString());
						sb.setLength(0);
					}
					else if(buf[i] != '\r')
						sb.append(buf[i]);
				}
			}
			// A last line without a closing newline is still kept; an empty one after the final
			// newline is not.
			if(sb.length() > 0)
				lines.addElement(sb.toString());
			reader.close();
		}
		catch(Exception ex) {}
		String[] out = new String[lines.size()];
		lines.copyInto(out);
		return out;
	}

	public final void saveSettings() throws Exception
	{
		// namesEdited is only ever set here, never cleared, so once team 0's names differ from the
		// defaults they stay the stored ones.
		for(int i = 0; i < 5; i++)
			if(slotNames[i] != null && !slotNames[i].equals(defaultNames[i]))
				namesEdited = true;
		saveRecords();
	}

	//
	// the slots of a new selection: team 0 (4 units) against computer team 4 (4 units), slots 2
	// and 3 empty
	//
	public final void resetSelection()
	{
		for(int s = 0; s < 4; s++)
		{
			slotIds[s] = 9;
			// Every slot starts with its own alliance colour, 0-3.
			slotColors[s] = s;
			slotCounts[s] = 0;
		}
		slotIds[0] = 0;
		slotCounts[0] = 4;
		slotIds[1] = 4;
		slotCounts[1] = 4;
	}

	//
	// leaving the title screen: its splash sheets are let go right after
	//
	public static void reset()
	{
		System.gc();
	}

	/*
	**
	** load
	** ****
	** One step per call. The last step sends Game to the language screen (16) on a first run,
	** else to the menu (2), which opens on the splash screen (20).
	**
	*/
	public final void load()
	{
		switch(loadStep)
		{
		case 0:
			// On a later run the stored language is read before reloadLanguage, so the texts come
			// in that language.
			if(!empty)
			{
				try
				{
					open(true);
					close();
				}
				catch(Exception ex) {}
			}
			reloadLanguage();
			break;
		// Steps 1-43 each load one resource per call, so loading takes 44 calls before the switch
		// reaches its default case.
		case 1: smallFont = glyphFont("/res/img/smallfont.png", 4, 7); break; // 5 px a character, as wrapText counts
		case 2: boldFont = glyphFont("/res/img/boldfont.png", 7, 10); break;
		case 3: logoImage = image("/res/img/logo.png"); break;
		case 4: logoHighlight = image("/res/img/logo_hi.png"); break;
		case 5: splashImage = image("/res/img/splash.png"); break;
		case 6:
			splashA = sheet("/res/img/splash_a.png", 1, 1);
			splashB = sheet("/res/img/splash_b.png", 1, 1);
			splashC = sheet("/res/img/splash_c.png", 1, 1);
			break;
		case 7:
			arrows = sheet("/res/img/arrows.png", 2, 1);
			sideArrows = sheet("/res/img/sidearrows.png", 2, 1);
			break;
		case 8: starSprite = sheet("/res/img/stars.png", 2, 1); break;
		case 9:
			narrowPips = sheet("/res/img/pips_narrow.png", 2, 1);
			smallPips = sheet("/res/img/pips_small.png", 2, 1);
			widePips = sheet("/res/img/pips_wide.png", 2, 1);
			offIcon = sheet("/res/img/off.png", 1, 1);
			break;
		case 10:
			tileSprite = sheet("/res/img/tile.png", 1, 1);
			markerSprite = sheet("/res/img/marker.png", 1, 1);
			break;
		case 11: iconSheet = image("/res/img/icons.png"); break;
		case 12: weaponPanel = image("/res/img/weapons.png"); break;
		case 13:
			turnAnimation = image("/res/img/turn.png");
			freeCameraIcon = image("/res/img/freecam.png");
			crosshair = image("/res/img/crosshair.png");
			break;
		case 14: unitSprite = sheet("/res/img/unit.png", 24, 1); break;
		case 15: explodeSprite = sheet("/res/img/explode.png", 14, 1); break;
		case 16: groundSprite = sheet("/res/img/ground.png", 6, 1); break;
		case 17: dirtSprite = sheet("/res/img/dirt.png", 6, 1); break;
		case 18: rockSprite = sheet("/res/img/rock.png", 2, 1); break;
		case 19: bombSprite = sheet("/res/img/bomb.png", 16, 1); break;
		case 20: smokeSprite = sheet("/res/img/smoke.png", 8, 1); break;
		case 21: sparkSprite = sheet("/res/img/spark.png", 8, 1); break;
		case 22: dustSprite = sheet("/res/img/dust.png", 8, 1); break;
		case 23: flameSprite = sheet("/res/img/flame.png", 8, 1); break;
		case 24: arrowSprite = sheet("/res/img/arrow.png", 4, 1); break;
		case 25: crateSprite = sheet("/res/img/crate.png", 8, 1); break;
		case 26: chainSprite = sheet("/res/img/chain.png", 4, 1); break;
		case 27: bubbleSprite = sheet("/res/img/bubble.png", 8, 1); break;
		case 28: coinSprite = sheet("/res/img/coin.png", 4, 1); break;
		case 29: planeSprite = sheet("/res/img/plane.png", 2, 1); break;
		case 30: ballSprite = sheet("/res/img/ball.png", 4, 1); break;
		case 31: pipeSprite = sheet("/res/img/pipe.png", 6, 1); break;
		case 32: ropeSprite = sheet("/res/img/rope.png", 6, 1); break;
		case 33:
			weaponCrateSprite = sheet("/res/img/crate_weapon.png", 2, 1);
			toolCrateSprite = sheet("/res/img/crate_tool.png", 2, 1);
			energyCrateSprite = sheet("/res/img/crate_energy.png", 2, 1);
			break;
		case 34: cloudSprite = sheet("/res/img/cloud.png", 2, 1); break;
		case 35: girderSprite = sheet("/res/img/girder.png", 4, 1); break;
		case 36: themeTiles0 = image("/res/img/theme0.png"); break;
		case 37: themeTiles1 = image("/res/img/theme1.png"); break;
		case 38: themeObject1 = image("/res/img/themeobj1.png"); break;
		case 39: themeObject2 = image("/res/img/themeobj2.png"); break;
		case 40:
			// A mutable 384x256 image: the whole map is drawn into it through bufferGraphics.
			backgroundImage = Image.createImage(384, 256);
			bufferGraphics = backgroundImage.getGraphics();
			break;
		case 41:
			idleFrames = new byte[] {0};
			walkFrames = new byte[] {1, 2, 3, 4, 5, 6};
			runFrames = new byte[] {7, 8, 9};
			climbFrames = new byte[] {3, 4, 5, 6, 7, 8, 9, 10};
			dieFrames = new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};
			jumpFrames = new byte[] {11, 12, 13, 14};
			// Falling plays frames 15-19 and back down, so the loop has no jump.
			fallFrames = new byte[] {15, 16, 17, 18, 19, 18, 17, 16};
			hurtFrames = new byte[] {7, 8, 9, 10, 11, 12, 13, 14};
			spinFrames = new byte[] {22, 23, 22};
			spawnFrames = new byte[] {0, 1, 2, 3, 4, 5};
			break;
		case 42:
			// The player is created only once; later loads keep it and its loaded sounds.
			if(audio == null)
			{
				audio = new AudioPlayer();
				audio.initialize(SOUNDS.length);
				audio.load(SOUNDS, SOUND_IDS);
			}
			break;
		case 43:
			System.gc();
			break;
		default:
			// Set to -1 so the loadStep++ below makes it 0, and a later load() starts again from
			// step 0.
			loadStep = -1;
			if(empty)
			{
				game.state = 16;
			}
			else
			{
				GameScreen.screenState = 20;
				game.state = 2;
			}
			break;
		}
		loadStep++;
	}

	private Image image(String path)
	{
		try
		{
			// A missing or broken image gives null, so every user of these fields has to expect
			// null.
			return Image.createImage(path);
		}
		catch(Exception ex)
		{
			return null;
		}
	}

	private SpriteSheet sheet(String path, int columns, int rows)
	{
		try
		{
			return new SpriteSheet(game, this, path, columns, rows);
		}
		catch(Exception ex)
		{
			return null;
		}
	}

	// a glyph font: every glyph width wide, the space half as wide, one pixel apart
	private SpriteSheet glyphFont(String path, int width, int height)
	{
		// Glyph widths are indexed from code 32, so widths[0] is the space: a 6 px font has a 3 px
		// space.
		SpriteSheet sheet = new SpriteSheet(game, this, path);
		byte[] widths = new byte[GLYPHS];
		for(int i = 0; i < GLYPHS; i++)
			widths[i] = (byte)width;
		widths[0] = (byte)(width >> 1);
		try
		{
			// If the widths cannot be applied the sheet is kept as it is; only the spacing below
			// is still set.
			sheet.setGlyphWidths(widths, height);
		}
		catch(Exception ex) {}
		sheet.letterSpacing = 1;
		return sheet;
	}

	//
	// sound
	//
	// sounds loaded, 0 before load() created the player: > 4 once all are loaded (Game.run pumps
	// the player every frame then, and the Options music switch starts the music)
	public final int soundCount()
	{
		// SOUNDS holds five files, so a count above 4 means all of them are loaded.
		return audio == null ? 0 : audio.count;
	}

	// sounds that may play now: none while the Options switch is off (checked before a blast,
	// a bounce or a rise plays)
	public final int effectCount()
	{
		return musicOn ? soundCount() : 0;
	}

	private boolean isPlaying(int id)
	{
		try
		{
			return audio.players[id] != null && audio.players[id].getState() == Player.STARTED;
		}
		catch(Exception ex)
		{
			return false;
		}
	}

	private void playEffect(int id)
	{
		// An effect already playing is not started again, so repeated calls in one frame give one
		// sound.
		if(audio != null && !isPlaying(id))
			audio.play(id, 1);
	}

	// runs on every loading frame and when the game is hidden (cheap when nothing plays)
	public final void stopSound()
	{
		if(audio != null)
			audio.resetAll();
		musicRequested = false;
	}

	public final void updateSound()
	{
		if(audio != null)
			audio.update();
	}

	// menu frames: starts the music again where it was stopped (pause, battle) while musicOn
	public final int resumeMusic()
	{
		// musicRequested makes this start the music once rather than every frame; stopSound clears
		// it so the next menu frame starts it again.
		if(musicOn && !musicRequested && soundCount() > 4)
		{
			audio.play(SND_MUSIC, -1);
			musicRequested = true;
		}
		return soundCount();
	}

	// music switched on in Options
	public final void playMusic()
	{
		if(audio != null)
		{
			audio.play(SND_MUSIC, -1);
			musicRequested = true;
		}
	}

	// a big blast is created (Actor)
	public final void playBlast()
	{
		playEffect(SND_BLAST);
	}

	// a projectile bounces (PhysicsBody)
	public final void playBounce()
	{
		playEffect(SND_BOUNCE);
	}

	// a unit rises after the melee hit: the rising sound, variant 1 or 2, not while one plays
	// (the calls come six a frame, and each request lets the other variant's player go)
	public final void playRise(int channel, int variant)
	{
		if(effectCount() > 4 && !isPlaying(SND_RISE) && !isPlaying(SND_RISE + 1))
			playEffect(SND_RISE + ((variant - 1) & 1));
	}

	// the HUD reads the sides every frame, so a pickup needs no redraw of its own
	public final void refreshHud()
	{
	}

	/*
	**
	** startRound
	** **********
	** Stops the music (music switched off, or a battle is about to load) and hands the menu's
	** choices to the battle. The slots, mapIndex, matchTimeIndex, energyIndex, levelIndex and
	** missionIndex (the mission, which TileMap's preset terrain follows) are read by the battle as they are.
	**
	*/
	public final void startRound()
	{
		// The music is stopped before the battle's settings are set, including when the music was
		// only switched off.
		stopSound();
		bonusWeapons = bonusWeaponsOn;
		// generated terrain (TileMap.advanceStage) unless campaign or bonus weapons
		generatedTerrain = !campaignMode && !bonusWeapons;
		// campaign: TeamSpawner's and TileMap's fixed spots, by mission
		customLayout = campaignMode;
		presetPositions = campaignMode;
		layoutId = missionIndex;
		objectiveType = 0;
		objectiveMet = 0;
		playerWon = 0;
		startTime = System.currentTimeMillis();
	}

	// seconds per turn of the turn-time option
	public final byte turnLength()
	{
		if(turnTimeIndex < 0 || turnTimeIndex >= TURN_SECONDS.length)
			return TURN_SECONDS[2];
		return TURN_SECONDS[turnTimeIndex];
	}

	// seconds of the match-time option, as BattleScreen.getGameTime counts them
	public final int matchSeconds()
	{
		// Example: matchTimeIndex 1 gives 600 seconds, 10 minutes.
		return (matchTimeIndex + 1) * 300;
	}

	// row of weaponScheme of a weapon id; ids without a row of their own use the default weapon's
	public static int itemIndex(int weaponId)
	{
		switch(weaponId)
		{
		case 14: return 0;
		case 7: return 1;
		case 2: return 2;
		case 9: return 3;
		case 26: return 4;
		// 43 and 45 share row 5, so both use the same ammo, delay and crate weight.
		case 43:
		case 45: return 5;
		case 15: return 6;
		case 17: return 7;
		case 18: return 8;
		case 28: return 9;
		case 39: return 10;
		case 40: return 11;
		case 21: return 12;
		case 0: return 13;
		// Any other id reads weapon 7's row: unlimited ammo, no delay, crate weight 0.
		default: return 1;
		}
	}

	// random number from min to max, both included
	public final int randomRange(int min, int max)
	{
		// Also keeps nextInt from getting a bound of zero or below.
		if(max <= min)
			return min;
		// Example: 3 to 5 is 3 + nextInt(3), giving 3, 4 or 5.
		return min + random.nextInt(max - min + 1);
	}

	// from at start to to at start+duration, linearly
	public static int interpolate(long now, long start, int duration, int from, int to)
	{
		// A zero or negative duration jumps straight to the end value and avoids dividing by zero.
		if(duration <= 0)
			return to;
		long t = now - start;
		if(t < 0)
			t = 0;
		if(t > duration)
			t = duration;
		// t is a long, so the product is not limited to int. Example: from 0 to 100 over 500 ms,
		// 250 ms after start, gives 50.
		return from + (int)((to - from) * t / duration);
	}

	// outline in the current colour, w+1 by h+1 pixels
	public static void drawBox(Graphics g, int x, int y, int w, int h)
	{
		g.drawRect(x, y, w, h);
	}

	// a text in font at x, y; centred on the 176-pixel screen when centred
	public final void drawLabel(Graphics g, int x, int y, String s, int rgb, boolean centred)
	{
		g.setColor(rgb);
		if(centred)
			x = 88 - (font.measureText(s) >> 1);
		font.drawText(g, s, x, y);
	}

	// the soft-key labels of the menu screen: left at x 4, right ending 5 pixels from the edge
	public final void drawSoftKeys(Graphics g)
	{
		String left = null;
		String right = null;
		switch(GameScreen.screenState)
		{
		case 0:
			left = texts[29];     // exit
			right = texts[0];     // ok
			break;
		case 1:
			left = texts[29];     // exit
			right = texts[26];    // select
			break;
		case 2:
		case 5:
			left = texts[27];     // back
			right = texts[26];    // select
			break;
		case 4:
			left = texts[27];     // back
			right = texts[0];     // ok: next page, then start
			break;
		case 21:
		case 22:
			left = texts[27];     // back
			right = texts[30];    // start
			break;
		case 10:
		case 11:
		case 14:
		case 15:
			right = texts[33];    // save
			break;
		case 126:
			right = texts[0];     // ok
			break;
		default:
			break;
		}
		g.setColor(0xFFFFFF);
		if(left != null)
			smallFont.drawText(g, left, 4, 190);
		if(right != null)
			smallFont.drawText(g, right, 176 - smallFont.measureText(right) - 5, 190);
	}

	// a frame around the screen
	public final void drawScreenFrame(Graphics g)
	{
		g.setColor(0xFFFFFF);
		// drawRect covers one more pixel than its size, so 175x203 outlines the whole 176x204
		// screen.
		g.drawRect(0, 0, 175, 203);
	}

	// the language screen's right soft key
	public final void drawLanguageSoftKey(Graphics g)
	{
		String s = texts[0];
		if(s != null)
			font.drawText(g, s, 176 - font.measureText(s) - 5, 190);
	}

	// cuts the region into tileW x tileH images, row by row
	public final Image[] sliceImage(Image src, int x, int y, int w, int h, int tileW, int tileH)
	{
		// Whole tiles only: pixels left over at the right or bottom are dropped. A 160x32 region
		// in 32x32 tiles gives 5 images.
		int columns = w / tileW;
		int rows = h / tileH;
		Image[] tiles = new Image[columns * rows];
		for(int r = 0; r < rows; r++)
			for(int c = 0; c < columns; c++)
				tiles[r * columns + c] = Image.createImage(src, x + c * tileW, y + r * tileH, tileW, tileH, 0);
		return tiles;
	}

	// Challenge levels 0-11: the team in each of the four slots (9 = empty) and its unit count.
	// Slot 0 is the player's team 0; the others are computer teams 4-8 in one alliance.
	private static final int[][] challengeIds = {
		{0, 4, 9, 9}, {0, 4, 9, 9}, {0, 5, 6, 9}, {0, 5, 9, 9},
		{0, 5, 6, 7}, {0, 6, 9, 9}, {0, 6, 7, 9}, {0, 7, 9, 9},
		{0, 7, 8, 4}, {0, 8, 9, 9}, {0, 7, 8, 9}, {0, 8, 6, 9}};
	private static final int[][] challengeCounts = {
		{4, 2, 0, 0}, {4, 4, 0, 0}, {4, 2, 2, 0}, {3, 4, 0, 0},
		{3, 2, 2, 2}, {3, 4, 0, 0}, {3, 3, 3, 0}, {2, 4, 0, 0},
		{2, 2, 2, 2}, {2, 4, 0, 0}, {2, 3, 4, 0}, {1, 4, 4, 0}};
	// Starting energy of every unit in challenge levels 0-11 (the 12 values of TeamSpawner's
	// unused initHealth table).
	private static final int[] challengeHealth = {100, 100, 30, 65, 40, 40, 40, 45, 40, 55, 80, 35};

	// Campaign missions 0-8 use TeamSpawner's fixed layout of the same number, whose teams are
	// 0 (the player), 4, 5 and 6; the counts are the lengths of those layout tables.
	private static final int[] campaignIds = {0, 4, 5, 6};
	private static final int[][] campaignCounts = {
		{3, 3, 0, 0}, {3, 2, 2, 0}, {3, 1, 2, 2},
		{2, 2, 2, 0}, {2, 4, 0, 0}, {1, 2, 2, 0},
		{3, 4, 0, 0}, {3, 2, 2, 2}, {3, 1, 2, 3}};
	// Missions 1, 3, 5, 6 and 8 have objective type 1: side 0 must keep item 48.
	private static final int[] campaignObjective = {0, 1, 0, 1, 0, 1, 1, 0, 1};
	// Where the item 48 crate of those missions starts: a free cave floor of the preset terrain,
	// away from the units and the theme object.
	private static final int[][] campaignItem = {
		{0, 0}, {303, 86}, {0, 0}, {47, 152}, {0, 0}, {367, 180}, {47, 152}, {0, 0}, {367, 156}};

	// Fills the team slots for challenge level levelIndex
	public final void selectChallengeSlots()
	{
		for(int s = 0; s < 4; s++)
		{
			slotIds[s] = challengeIds[levelIndex][s];
			// Slot 0 has colour 0 and every other slot colour 1, so all computer teams are one
			// alliance.
			slotColors[s] = s == 0 ? 0 : 1;
			slotCounts[s] = challengeCounts[levelIndex][s];
		}
		// Challenges are played on random terrain with units at random spots
		mapIndex = -1;
		customLayout = false;
		presetPositions = false;
	}

	// Fills the team slots for campaign mission missionIndex
	public final void selectMissionSlots()
	{
		for(int s = 0; s < 4; s++)
		{
			slotCounts[s] = campaignCounts[missionIndex][s];
			// A slot with no units is marked empty (9) instead of holding the mission's team.
			slotIds[s] = slotCounts[s] > 0 ? campaignIds[s] : 9;
			slotColors[s] = s == 0 ? 0 : 1;
		}
		// The sides are built before setupCampaignLevel runs, so the layout is chosen here;
		// the preset terrain's theme objects go to their preset points.
		customLayout = true;
		layoutId = missionIndex;
		presetPositions = true;
	}

	// Resets the battle result for a challenge level
	public final void setupChallengeLevel()
	{
		objectiveType = 0;
		objectiveMet = 0;
		playerWon = 0;
	}

	// Gives every unit the level's starting energy
	public final void spawnChallengeUnits()
	{
		for(int i = 0; i < sideCount; i++)
		{
			for(int j = 0; j < sides[i].units.size(); j++)
			{
				Actor unit = (Actor)sides[i].units.elementAt(j);
				// Every unit of every side gets the same energy, the player's included.
				unit.health = challengeHealth[levelIndex];
				unit.drawLabel();
			}
		}
	}

	// Sets the mission's objective and resets the battle result
	public final void setupCampaignLevel()
	{
		objectiveType = campaignObjective[missionIndex];
		objectiveMet = 0;
		playerWon = 0;
	}

	// Side 0 starts a mission with objective type 1 holding one item 48
	public final void spawnCampaignUnits()
	{
		// Only objective type 1 gives side 0 item 48; other missions leave its count unchanged.
		if(objectiveType == 1)
			sides[0].weaponCounts[48] = 1;
	}

	// The mission's special object: a crate holding item 48, or null
	public final Actor createLevelActor()
	{
		if(objectiveType != 1)
			return null;
		// Missions without the objective have {0, 0} in campaignItem, but they return null above
		// and never read it.
		return new Actor(game, this, 6, campaignItem[missionIndex][0], campaignItem[missionIndex][1], 0, (byte)48);
	}

	// Stores the progress masks after a win has set the next entry's bit
	public final void saveProgress() throws Exception
	{
		writeProgress();
	}
}

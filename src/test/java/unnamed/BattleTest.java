/*
 * Drives a running game through GameDriver key presses and timed holds, then checks the state of
 * BattleScreen, GameState and the current side's unit. The game runs on its own thread, so each
 * check polls with a deadline instead of expecting an instant change. The helpers build on each
 * other: mainMenu gets to the menu, quickMatch or customMatch picks the mode, seed fixes the
 * world's Random before the map is made, and humanTurn waits for the battle and presses 0 to start
 * the turn. All of them read through the shared static game, and battle, side and unit look up the
 * current objects on each call, so they follow the turn as it passes. Private statics of
 * BattleScreen are read with reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/*
** The human player's turn in a quick match, reached from the menu with keys: the load, the start
** of the turn, walking, the jumps, aiming, the weapon menu, the free camera, the display keys, the
** pause menu, the turn timer, the match clock, the wind and the camera.
*/
public class BattleTest
{
	/**
	 * Set by mainMenu; every helper reads through it, so each test must reach mainMenu first,
	 * directly or through quickMatch or customMatch.
	 */
	static Game game;

	//
	// the battle screen of the running game
	//
	static BattleScreen battle()
	{
		// Not cached, so a battle screen made after a restart is still found.
		return game.battleScreen;
	}

	static TeamSpawner side()
	{
		// Indexed by the current side index, so the result changes when the turn passes to another
		// side.
		return GameState.sides[BattleScreen.currentSideIndex];
	}

	static Actor unit()
	{
		return side().currentUnit;
	}

	static int x(Actor a)
	{
		// Turns the fixed-point origin into whole pixels; the test then compares positions with a
		// few pixels of tolerance.
		return FixedMath.toInt(a.body.origin.x);
	}

	static int y(Actor a)
	{
		return FixedMath.toInt(a.body.origin.y);
	}

	//
	// back to the main menu: from the start, or out of a battle through the pause menu
	//
	static void mainMenu() throws Exception
	{
		game = GameDriver.start();
		// State 13 is the running battle, the state humanTurn waits for; SOFT2 pauses, SOFT1 opens
		// the quit question and SOFT2 confirms it, the same keys pauseMenuResumesConfirmsAndQuits
		// checks.
		if(game.state == 13)
		{
			GameDriver.press("SOFT2");
			GameDriver.press("SOFT1");
			GameDriver.press("SOFT2");
		}
		GameDriver.toMainMenu();
	}

	//
	// a quick match from the main menu: Play, quick match
	//
	static void quickMatch() throws Exception
	{
		mainMenu();
		GameDriver.press("SELECT");
		// Must run between the two SELECT presses, so the map and the spawn spots are drawn from
		// the seeded Random.
		seed();
		GameDriver.press("SELECT");
		humanTurn();
	}

	//
	// a custom match (the player's team against the computer's), the yes/no option (bonus
	// weapons) set as asked
	//
	static void customMatch(boolean bonus) throws Exception
	{
		mainMenu();
		GameDriver.press("DOWN");
		GameDriver.press("SELECT");
		assertEquals("custom match page", 4, GameScreen.screenState);
		GameDriver.press("SOFT2");
		// Four DOWN presses move the page's cursor to the yes/no option, which SELECT only toggles
		// when it differs from the wanted value.
		for(int i = 0; i < 4; i++)
			GameDriver.press("DOWN");
		if(GameState.bonusWeaponsOn != bonus)
			GameDriver.press("SELECT");
		seed();
		GameDriver.press("SOFT2");
		humanTurn();
		// Checks the battle's own flag, not the menu setting changed above, so this proves the
		// setting reached the match.
		assertEquals(bonus, GameState.bonusWeapons);
	}

	//
	// the same map and spots every time: the unit stands on open ground with free sky above
	//
	static void seed()
	{
		game.world.random = new Random(33);
	}

	//
	// waits for the battle and its first turn (state 16), then starts the turn with a key
	//
	static void humanTurn() throws Exception
	{
		// Failing here means the load never finished; the turn itself only starts after the 0 key,
		// when battle state 2 begins.
		assertTrue("battle running", GameDriver.waitState(13, 10000));
		assertTrue("turn waits for a key", waitBattle(16, 10000));
		assertFalse("a human side acts", side().computerControlled);
		GameDriver.press("0");
		assertTrue("turn started", waitBattle(2, 2000));
		assertTrue("unit standing", waitStanding(3000));
	}

	static boolean waitBattle(int state, long millis) throws Exception
	{
		// Returns false on timeout instead of failing, so each caller writes its own assertion
		// message.
		long end = System.currentTimeMillis() + millis;
		while(battle().state != state)
		{
			if(System.currentTimeMillis() > end)
				return false;
			Thread.sleep(10);
		}
		return true;
	}

	static boolean waitStanding(long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		// Standing needs both flag bit 2 set and phase 0; a unit can touch the ground while still
		// in a landing or jump phase.
		while((unit().flags & 2) != 2 || unit().phase != 0)
		{
			if(System.currentTimeMillis() > end)
				return false;
			Thread.sleep(10);
		}
		return true;
	}

	//
	// BattleScreen's private statics, read as they are
	//
	static int hidden(String name) throws Exception
	{
		Field f = BattleScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		// get(null) reads a static field; going through Number accepts any numeric field type, and
		// a missing name throws NoSuchFieldException.
		return ((Number)f.get(null)).intValue();
	}

	static boolean hiddenFlag(String name) throws Exception
	{
		Field f = BattleScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return ((Boolean)f.get(null)).booleanValue();
	}

	//
	// opens the weapon menu and moves its cursor to the weapon, then selects it
	//
	static void chooseWeapon(int weapon) throws Exception
	{
		GameDriver.press("SOFT1");
		assertTrue("weapon menu", waitBattle(3, 1000));
		// The menu is a grid seven weapons wide, so row is index / 7 and column is index % 7; the
		// cursor is read back after each press because the game moves it.
		int at = hidden("weaponSelection");
		while(at / 7 != weapon / 7)
		{
			GameDriver.press(at / 7 < weapon / 7 ? "DOWN" : "UP");
			at = hidden("weaponSelection");
		}
		// Example: from 7 to 9 the rows match, so two RIGHT presses move the cursor through 8 to
		// 9.
		while(at != weapon)
		{
			GameDriver.press(at < weapon ? "RIGHT" : "LEFT");
			at = hidden("weaponSelection");
		}
		// Whether this closes the menu depends on the weapon's ammo and lock, as
		// weaponMenuChoosesWithAmmoAndLocks shows.
		GameDriver.press("SELECT");
	}

	@Test
	public void quickMatchLoadsFromTheMenu() throws Exception
	{
		mainMenu();
		GameDriver.press("SELECT");
		GameDriver.press("SELECT");
		// Game state 11 lasts until the next frame at most; 12 loads the terrain a step a frame
		boolean seen12 = false, midway = false;
		long end = System.currentTimeMillis() + 10000;
		while(game.state != 13 && System.currentTimeMillis() < end)
		{
			if(game.state == 12)
			{
				seen12 = true;
				midway |= TileMap.stage > 0 && TileMap.stage < 89;
			}
			// A 1 ms sleep keeps the sampling fine enough to catch state 12 in the middle of
			// loading.
			Thread.sleep(1);
		}
		assertTrue("loading state 12", seen12);
		assertTrue("terrain built step by step", midway);
		assertEquals(13, game.state);
		assertTrue("terrain steps done", TileMap.stage > 88);
		assertNotNull("tiles sliced from the tileset", game.world.tileImages);
		assertNotNull("back buffer", game.world.backgroundImage);
		assertNotNull("clouds", GameState.cloudSprite);
		assertNotNull("ground bar", GameState.groundSprite);
		assertTrue("ground line on the map", TileMap.groundY > 0 && TileMap.groundY <= 256);
		assertEquals("human and computer", 2, GameState.sideCount);
		assertFalse(GameState.sides[0].computerControlled);
		assertTrue(GameState.sides[1].computerControlled);
		assertTrue(waitBattle(16, 10000));
		assertEquals("the human side starts", 0, BattleScreen.currentSideIndex);
	}

	@Test
	public void turnStartsOnAKeyAndItsClockThen() throws Exception
	{
		mainMenu();
		GameDriver.press("SELECT");
		GameDriver.press("SELECT");
		assertTrue(GameDriver.waitState(13, 10000));
		assertTrue(waitBattle(16, 10000));
		int seconds = BattleScreen.turnSeconds;
		// 1300 ms is more than one second, so a clock already running would have dropped at least
		// once.
		Thread.sleep(1300);
		assertEquals("no clock before the key", seconds, BattleScreen.turnSeconds);
		GameDriver.press("0");
		assertTrue(waitBattle(2, 1000));
		Thread.sleep(1300);
		assertTrue("the clock runs", BattleScreen.turnSeconds < seconds);
	}

	@Test
	public void walksLeftAndRight() throws Exception
	{
		quickMatch();
		int x0 = x(unit());
		GameDriver.hold("RIGHT", 400);
		// Bit 1 of flags is the facing: 0 after walking right, 1 after walking left.
		assertEquals("faces right", 0, unit().flags & 1);
		int x1 = x(unit());
		assertEquals("stops on release", 0, FixedMath.toInt(unit().body.velocity.x));
		GameDriver.hold("LEFT", 400);
		assertEquals("faces left", 1, unit().flags & 1);
		int x2 = x(unit());
		// The 4 pixel margin means a jitter in place does not count as a walk.
		assertTrue("moved right: " + x0 + " " + x1, x1 > x0 + 4);
		assertTrue("moved left: " + x1 + " " + x2, x2 < x1 - 4);
	}

	@Test
	public void poundJumpsForwardAndTwiceJumpsHigh() throws Exception
	{
		quickMatch();
		// A short RIGHT hold turns the unit right, so a forward jump must give a positive x
		// velocity.
		GameDriver.hold("RIGHT", 60);
		assertTrue(waitStanding(2000));
		int x0 = x(unit());
		GameDriver.press("POUND");
		long end = System.currentTimeMillis() + 1000;
		// Waits for flag bit 2 to clear, the moment the unit leaves the ground.
		while((unit().flags & 2) == 2 && System.currentTimeMillis() < end)
			Thread.sleep(5);
		assertEquals("in the air", 0, unit().flags & 2);
		assertTrue("forward, to the right", unit().body.velocity.x > 0);
		assertTrue("lands", waitStanding(4000));
		assertTrue("moved forward", x(unit()) > x0);

		// Two presses about 60 ms apart count as a double press, and the check 20 ms after the
		// second release expects the high jump already under way.
		GameDriver.down("POUND");
		Thread.sleep(30);
		GameDriver.up("POUND");
		Thread.sleep(30);
		GameDriver.down("POUND");
		Thread.sleep(30);
		GameDriver.up("POUND");
		Thread.sleep(20);
		assertEquals("high jump at once", 0, unit().flags & 2);
		// Negative y velocity is upward; the same sign rule lets the shells in
		// everyActorMovesOnTheWholeFrameTime fall with positive y velocity.
		assertTrue("up", unit().body.velocity.y < 0);
		assertTrue(waitStanding(4000));
	}

	@Test
	public void asteriskJumpsUpAndTwiceFlipsBack() throws Exception
	{
		quickMatch();
		int x0 = x(unit());
		GameDriver.press("ASTERISK");
		assertEquals("in the air", 0, unit().flags & 2);
		assertTrue(waitStanding(4000));
		assertTrue("straight up: " + x0 + " " + x(unit()), Math.abs(x(unit()) - x0) <= 2);

		GameDriver.press("ASTERISK");
		GameDriver.press("ASTERISK");
		// Phase 14 is set at once by the second press, with no wait between the two presses.
		assertEquals("backflip", 14, unit().phase);
		assertTrue("backwards, the unit faces right", unit().body.velocity.x < 0);
		long end = System.currentTimeMillis() + 4000;
		while((unit().flags & 2) == 0 && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertEquals("lands", 2, unit().flags & 2);
	}

	@Test
	public void aimsUpAndDownWithinNinetyDegrees() throws Exception
	{
		quickMatch();
		assertEquals(0, BattleScreen.angle);
		// One second of UP reaches the limit of 90, and 1.5 s of DOWN swings all the way to -90,
		// so both ends are clamped.
		GameDriver.hold("UP", 1000);
		assertEquals(90, BattleScreen.angle);
		GameDriver.hold("DOWN", 150);
		assertTrue(BattleScreen.angle < 90 && BattleScreen.angle > 0);
		GameDriver.hold("DOWN", 1500);
		assertEquals(-90, BattleScreen.angle);
	}

	@Test
	public void weaponMenuChoosesWithAmmoAndLocks() throws Exception
	{
		quickMatch();
		// Each quick match starts on weapon 7, which chooseWeapon can reach from any cursor
		// position.
		assertEquals(7, side().activeWeapon);
		chooseWeapon(14);
		assertEquals("back to aiming", 2, battle().state);
		assertEquals(14, side().activeWeapon);
		// weapon 9 waits two rounds in a plain match: the menu stays open
		chooseWeapon(9);
		assertEquals("locked in the first round", 3, battle().state);
		assertEquals(14, side().activeWeapon);
		// weapon 45 has no ammo: the menu closes on the weapon held before
		assertEquals(0, side().weaponCounts[45]);
		chooseWeapon(45);
		assertEquals(14, side().activeWeapon);
		chooseWeapon(15);
		assertEquals(15, side().activeWeapon);
	}

	@Test
	public void fuseKeyCyclesOneToFiveSeconds() throws Exception
	{
		quickMatch();
		GameDriver.press("3");
		assertEquals("no fuse for weapon 7", 3000, hidden("fuseTime"));
		chooseWeapon(14);
		GameDriver.press("3");
		// Each press of 3 adds 1000 ms and wraps after 5000: 3000, 4000, 5000, then 1000.
		assertEquals(4000, hidden("fuseTime"));
		GameDriver.press("3");
		GameDriver.press("3");
		assertEquals("wraps to one second", 1000, hidden("fuseTime"));
		GameDriver.press("SELECT");
		assertTrue(waitBattle(7, 2000));
		assertEquals(14, BattleScreen.lastShot.kind);
		// The chosen fuse goes to the thrown actor's lifetime when it is fired.
		assertEquals("the thrown actor's fuse", 1000, BattleScreen.lastShot.lifeMillis);
	}

	@Test
	public void freeCameraScrollsAndKeyOneReturns() throws Exception
	{
		quickMatch();
		GameDriver.press("1");
		assertEquals(4, battle().state);
		assertTrue(BattleScreen.freeCamera);
		int cx = game.world.level.getCameraX();
		int cy = game.world.level.getCameraY();
		// Scrolls away from the nearer map edge, so the camera can't already be clamped in the
		// chosen direction.
		GameDriver.hold(cx > 100 ? "LEFT" : "RIGHT", 500);
		assertTrue("camera scrolled", game.world.level.getCameraX() != cx);
		assertEquals("unit stays", 0, unit().phase);
		GameDriver.press("1");
		assertEquals(2, battle().state);
		assertFalse(BattleScreen.freeCamera);
		Thread.sleep(100);
		// After leaving free camera the view snaps back to the unit; 100 ms gives the game a few
		// frames to do it.
		assertEquals("camera back on the unit", cameraFor(x(unit()), 384 - 176), game.world.level.getCameraX());
	}

	static int cameraFor(int at, int max)
	{
		// Puts the point 88 px from the left of the view and clamps to 0..max. Example with max
		// 208: at 50 gives 0, at 150 gives 62, at 350 gives 208.
		int c = at - 88;
		return c < 0 ? 0 : c > max ? max : c;
	}

	@Test
	public void displayKeySevenCyclesTheUnitLabels() throws Exception
	{
		quickMatch();
		assertEquals("name and energy", 0, GameState.labelMode);
		GameDriver.press("7");
		assertEquals("energy only", 1, GameState.labelMode);
		GameDriver.press("7");
		assertEquals("name only", 2, GameState.labelMode);
		GameDriver.press("7");
		assertEquals("neither", 3, GameState.labelMode);
		GameDriver.press("7");
		// The fourth press wraps back to 0, so the label mode cycles through four values.
		assertEquals(0, GameState.labelMode);
	}

	@Test
	public void pauseMenuResumesConfirmsAndQuits() throws Exception
	{
		quickMatch();
		GameDriver.press("SOFT2");
		assertTrue("paused", Game.gamePaused);
		int seconds = BattleScreen.turnSeconds;
		GameDriver.press("SOFT2");
		assertFalse("resumed", Game.gamePaused);
		assertEquals(13, game.state);
		assertEquals(2, battle().state);

		GameDriver.press("SOFT2");
		// SOFT1 in the pause menu opens the quit question; SOFT1 there goes back to the pause menu
		// and SOFT2 confirms the quit.
		GameDriver.press("SOFT1");
		assertTrue("confirm page", Game.confirmingQuit);
		assertTrue(Game.gamePaused);
		GameDriver.press("SOFT1");
		assertFalse("confirm page closed", Game.confirmingQuit);
		assertTrue("still paused", Game.gamePaused);
		GameDriver.press("SOFT1");
		assertTrue(Game.confirmingQuit);
		GameDriver.press("SOFT2");
		assertTrue("back to the menu", GameDriver.waitState(10, 3000));
		// Game state 10 is the menu, and screen 1 is its main page.
		assertEquals(1, GameScreen.screenState);
		assertFalse(Game.gamePaused);
	}

	@Test
	public void turnEndsWhenItsClockRunsOut() throws Exception
	{
		quickMatch();
		// Cuts the running turn clock to 2 seconds so the timeout comes quickly; state 15 follows
		// once it reaches zero.
		BattleScreen.turnSeconds = 2;
		long end = System.currentTimeMillis() + 5000;
		while(battle().state == 2 && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertEquals("time is up", 15, battle().state);
		end = System.currentTimeMillis() + 15000;
		while(BattleScreen.currentSideIndex == 0 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals("the computer's turn", 1, BattleScreen.currentSideIndex);
	}

	@Test
	public void matchClockRunsOutIntoSuddenDeath() throws Exception
	{
		quickMatch();
		int seconds = BattleScreen.gameSeconds;
		// A quick match lasts 600 seconds, and the match clock runs from the first turn.
		assertEquals("quick match time", 600, seconds);
		Thread.sleep(1200);
		assertTrue("the match clock runs", BattleScreen.gameSeconds < seconds);
		// Both clocks are set to 1 so the match clock runs out within about a second.
		BattleScreen.gameSeconds = 1;
		BattleScreen.turnSeconds = 1;
		// the paint thread sets the flag, then queues the losses, then shows the message
		Field message = BattleScreen.class.getDeclaredField("message");
		message.setAccessible(true);
		long end = System.currentTimeMillis() + 10000;
		// Waits for text 47 to be shown, the last of the three steps the paint thread does.
		while(!GameState.texts[47].equals(message.get(null)) && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertTrue("sudden death", BattleScreen.suddenDeath);
		assertEquals("still showing the damage", 15, battle().state);
		for(int i = 0; i < GameState.sideCount; i++)
			for(int j = 0; j < GameState.sides[i].units.size(); j++)
			{
				Actor a = (Actor)GameState.sides[i].units.elementAt(j);
				// health + healthChange is the health once the queued loss is applied, so 1 here
				// means the loss is queued but not yet applied.
				assertEquals("every unit is to drop to 1 health", 1, a.health + a.healthChange);
			}
		Actor first = (Actor)GameState.sides[0].units.elementAt(0);
		end = System.currentTimeMillis() + 4000;
		while(first.health != 1 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals("the first unit's loss applied", 1, first.health);
	}

	@Test
	public void windBarShowsTheWindThatMovesShells() throws Exception
	{
		quickMatch();
		assertEquals("no wind in the first turn", 0, Battlefield.windVector.x);
		// the next turn's wind, as nextTurn draws it
		Battlefield.windVector.x = FixedMath.fromInt(300);
		// the bar (at 124,190, 40 x 10) fills from its middle to the right
		Image bar = Image.createImage(176, 204);
		Method draw = BattleScreen.class.getDeclaredMethod("drawWindBar", new Class[] {Graphics.class, int.class, int.class, int.class, int.class});
		draw.setAccessible(true);
		draw.invoke(battle(), new Object[] {bar.getGraphics(), new Integer(124), new Integer(190), new Integer(40), new Integer(10)});
		int[] pixel = new int[1];
		// Samples 10 px right of the bar's middle at x 144, on the bar's middle row y 195, and 480
		// expects the fill colour there.
		bar.getRGB(pixel, 0, 1, 154, 195, 1, 1);
		assertEquals("right half filled", 0x0fa3ff, pixel[0] & 0xffffff);
		// The same distance left of the middle must stay unfilled.
		bar.getRGB(pixel, 0, 1, 134, 195, 1, 1);
		assertEquals("left half empty", 0, pixel[0] & 0xffffff);
		GameDriver.hold("UP", 1000);
		assertEquals(90, BattleScreen.angle);
		int x0 = x(unit());
		// A 150 ms hold of SELECT charges and fires the shell straight up at angle 90.
		GameDriver.down("SELECT");
		Thread.sleep(150);
		GameDriver.up("SELECT");
		assertTrue(waitBattle(7, 1000));
		long fired = System.currentTimeMillis();
		Actor shell = BattleScreen.lastShot;
		assertEquals(13, shell.kind);
		// The tolerance is in raw fixed-point units, so a shell fired straight up may have a small
		// sideways speed.
		assertEquals("fired straight up", 0, shell.body.velocity.x, 4096 * 12);
		Thread.sleep(400);
		// Turns the sideways speed into px/s per second: for example 120 px/s after 400 ms gives
		// 120 * 1000 / 400 = 300.
		int pushed = FixedMath.toInt(shell.body.velocity.x) * 1000 / (int)(System.currentTimeMillis() - fired);
		assertEquals("the wind's 300 px/s each second", 300, pushed, 100);
		assertTrue("the wind pushes the shell right: " + x0 + " " + x(shell), x(shell) > x0 + 5);
	}

	@Test
	public void everyActorMovesOnTheWholeFrameTime() throws Exception
	{
		mainMenu();
		// two shells high over the map, and a slow frame of 0.2 s: longer than a physics step
		Battlefield scene = new Battlefield(game, game.world);
		Battlefield.windVector.x = 0;
		Actor first = new Actor(game, game.world, 13, 100, -150, 0, (byte)0);
		Actor second = new Actor(game, game.world, 13, 200, -150, 0, (byte)0);
		scene.addUnit(first);
		scene.addUnit(second);
		// One fifth of a second in fixed point, passed once to every actor in the scene.
		scene.updateUnits(FixedMath.fromInt(1) / 5);
		// gravity is 198 px/s each second
		assertEquals("first shell", 40, FixedMath.toInt(first.body.velocity.y), 2);
		assertEquals("second shell as fast", 40, FixedMath.toInt(second.body.velocity.y), 2);
	}

	@Test
	public void cameraFollowsTheUnitAndTheShot() throws Exception
	{
		quickMatch();
		// Checked by identity: at the start of the turn the camera tracks the current unit itself.
		assertTrue(BattleScreen.cameraTarget == unit());
		assertEquals(cameraFor(x(unit()), 384 - 176), game.world.level.getCameraX());
		GameDriver.hold("UP", 400);
		GameDriver.down("SELECT");
		Thread.sleep(400);
		GameDriver.up("SELECT");
		assertTrue(waitBattle(7, 1000));
		Actor shot = BattleScreen.lastShot;
		assertTrue("the camera follows the shot", BattleScreen.cameraTarget == shot);
		Thread.sleep(300);
		// The on-screen check is only made while flag bit 8 of the shot is clear, and then the
		// shot must lie within the 176 px wide view.
		if((shot.flags & 8) == 0)
		{
			int sx = x(shot);
			int cx = game.world.level.getCameraX();
			assertTrue("shot on screen: " + sx + " camera " + cx, sx >= cx && sx <= cx + 176);
		}
	}
}

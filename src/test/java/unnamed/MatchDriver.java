package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

/*
** Test helper for whole battles: reaches the menus' battles with keys (custom match, challenge
** level, campaign mission), waits for battle states, holds the game loop still while a test
** looks at or sets up the running battle, and reaches BattleScreen's and Battlefield's own
** private members.
*/
public final class MatchDriver
{
	/**
	 * Set by mainMenu, which customMatch, challenge and campaign call first. The other helpers
	 * read it, so one of those must have run.
	 */
	static Game game;

	static BattleScreen battle()
	{
		return game.battleScreen;
	}

	static TeamSpawner side(int i)
	{
		return GameState.sides[i];
	}

	static Actor unit(int side, int i)
	{
		return (Actor)GameState.sides[side].units.elementAt(i);
	}

	//
	// the main menu (screen 1), from the start, a battle or any menu screen
	//
	static Game mainMenu() throws Exception
	{
		game = GameDriver.start();
		long end = System.currentTimeMillis() + 10000;
		// Game states 11-14 belong to a battle.
		boolean inBattle = game.state >= 11 && game.state <= 14;
		while(game.state >= 11 && game.state <= 14 && System.currentTimeMillis() < end)
		{
			// Only state 13, the running battle, gets keys. The others are waited out. At the end
			// screen a custom match leaves with SOFT1, and a challenge or campaign leaves with
			// SOFT2.
			if(game.state != 13)
				Thread.sleep(20);
			else if(battle().state == 11 && !Game.gamePaused)
			{
				// the end screen: back to the menu
				GameDriver.tap(!GameState.campaignMode && !GameState.challengeMode ? "SOFT1" : "SOFT2");
			}
			else if(!Game.gamePaused)
				GameDriver.tap("SOFT2");
			else
			{
				// the pause menu: its confirmation, then quit
				GameDriver.tap(Game.confirmingQuit ? "SOFT2" : "SOFT1");
			}
		}
		// A battle that was left has to reach state 10 before the menu loop below can run.
		if(inBattle)
			GameDriver.waitState(10, 5000);
		// Backs out of menu screens with SOFT1, but leaves screens 1, 0 and 20 to toMainMenu,
		// which moves on from 0 and 20 with SELECT.
		while(game.state == 10 && GameScreen.screenState != 1 && GameScreen.screenState != 0
			&& GameScreen.screenState != 20 && System.currentTimeMillis() < end)
			GameDriver.tap("SOFT1");
		GameDriver.toMainMenu();
		return game;
	}

	//
	// the same map and spots for the same seed
	//
	static void seed(long seed)
	{
		// A new Random replaces the world's own. It must be set before the key that starts the
		// battle, so the map is built from it.
		game.world.random = new Random(seed);
	}

	//
	// a custom match of the player's team against computer team 4 (the page's first choice),
	// with the given unit counts (1-4) and turn time option (0 = 15 s); waits for the first turn
	//
	static void customMatch(int own, int enemy, int turnOption, long seed) throws Exception
	{
		mainMenu();
		GameDriver.tap("DOWN");
		GameDriver.tap("SELECT");
		check(GameScreen.screenState == 4, "custom match page");
		// the cursor starts on slot 1's team; right is slot 1's unit count, up from there slot 0's
		GameDriver.tap("RIGHT");
		// Loops with no time limit: a count the page never reaches, outside 1-4 or over the total
		// of 9, never returns.
		while(GameState.slotCounts[1] != enemy)
			GameDriver.tap("SELECT");
		GameDriver.tap("UP");
		// Same for slot 0; slot 1's count is already set, so the total can decide which values
		// slot 0 takes.
		while(GameState.slotCounts[0] != own)
			GameDriver.tap("SELECT");
		// SOFT2 turns to page 2, whose row 0 is the turn time. SELECT cycles its six values.
		GameDriver.tap("SOFT2");
		// page 2, row 0: the turn time
		while(GameState.turnTimeIndex != turnOption)
			GameDriver.tap("SELECT");
		seed(seed);
		GameDriver.tap("SOFT2");
		firstTurn();
	}

	//
	// challenge level (0-11) from the main menu: Play, challenge, the level, start
	//
	static void challenge(int level, long seed) throws Exception
	{
		mainMenu();
		GameDriver.tap("SELECT");
		GameDriver.tap("DOWN");
		GameDriver.tap("SELECT");
		check(GameScreen.screenState == 21, "challenge screen");
		// RIGHT steps the level and wraps, so any level 0-11 is reached.
		while(GameState.levelIndex != level)
			GameDriver.tap("RIGHT");
		seed(seed);
		GameDriver.tap("SELECT");
		firstTurn();
	}

	//
	// campaign mission (0-8) from the main menu: Play, campaign, the mission, start
	//
	static void campaign(int mission, long seed) throws Exception
	{
		mainMenu();
		GameDriver.tap("SELECT");
		GameDriver.tap("DOWN");
		GameDriver.tap("DOWN");
		GameDriver.tap("SELECT");
		check(GameScreen.screenState == 22, "campaign screen");
		while(GameState.missionIndex != mission)
			GameDriver.tap("RIGHT");
		seed(seed);
		GameDriver.tap("SELECT");
		firstTurn();
	}

	//
	// the battle has loaded and the player's first turn waits for a key
	//
	static void firstTurn() throws Exception
	{
		check(GameDriver.waitState(13, 15000), "battle loaded, state " + game.state);
		// Once loaded, the first turn gets 5 s to wait for a key.
		check(waitBattle(16, 5000), "first turn waits for a key, state " + battle().state);
	}

	static boolean waitBattle(int state, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while(battle().state != state)
		{
			if(System.currentTimeMillis() > end)
				return false;
			// 5 ms polls, finer than GameDriver's 20 ms, since battle states can pass quickly.
			Thread.sleep(5);
		}
		return true;
	}

	static boolean waitSide(int side, int state, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		// Both must hold at the same poll: the given side's turn, in the given state.
		while(BattleScreen.currentSideIndex != side || battle().state != state)
		{
			if(System.currentTimeMillis() > end)
				return false;
			Thread.sleep(5);
		}
		return true;
	}

	//
	// puts the side's living units below the ground line, where they drown
	//
	static void drown(int side) throws Exception
	{
		MatchDriver.hold();
		// Held first, so that no frame runs while units are half moved. Every unit of the side is
		// moved, at groundY + 10 in the game's fixed point.
		for(int j = 0; j < GameState.sides[side].units.size(); j++)
			MatchDriver.unit(side, j).body.origin.y = FixedMath.fromInt(TileMap.groundY + 10);
		MatchDriver.release();
	}

	//
	// holds the battle still (as the pause does: no drawing, physics, keys or computer) so that a
	// test may look at it or set it up between two frames
	//
	static void hold() throws Exception
	{
		Game.gamePaused = true;
		// The 120 ms wait lets a frame that is under way end before the test touches the battle.
		Thread.sleep(120);
	}

	static void release()
	{
		Game.gamePaused = false;
	}

	//
	// BattleScreen's private members
	//
	static Object call(String name, Class[] types, Object[] args) throws Exception
	{
		// getDeclaredMethod finds only BattleScreen's own methods, and the types must match
		// exactly, for example int.class and not Integer.class.
		Method m = BattleScreen.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(battle(), args);
	}

	static Object call(String name) throws Exception
	{
		return call(name, new Class[0], new Object[0]);
	}

	static Object field(String name) throws Exception
	{
		Field f = BattleScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(battle());
	}

	static void setField(String name, Object value) throws Exception
	{
		Field f = BattleScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(battle(), value);
	}

	//
	// Battlefield's private collision handlers, as resolveCollisions calls them
	//
	static void collide(String name, Actor unit, Actor other) throws Exception
	{
		Method m = Battlefield.class.getDeclaredMethod(name, new Class[] {Actor.class, Actor.class});
		m.setAccessible(true);
		// The handler runs on the battle's scene, a Battlefield, outside the game's loop.
		m.invoke(battle().scene, new Object[] {unit, other});
	}

	//
	// the units of the scene of the given kind
	//
	static int countKind(int kind)
	{
		int n = 0;
		// units.size is a field here. Empty entries are skipped.
		for(int i = 0; i < battle().scene.units.size; i++)
		{
			Actor a = (Actor)battle().scene.units.get(i);
			if(a != null && a.kind == kind)
				n++;
		}
		return n;
	}

	static void check(boolean ok, String what)
	{
		if(!ok)
			throw new AssertionError(what);
	}

	//
	// records every battle state and side in turn, as the game goes through them
	//
	static final class Trace extends Thread
	{
		private StringBuffer seen = new StringBuffer();
		private volatile boolean running = true;

		Trace()
		{
			// A daemon, so a test that never calls finish does not keep the JVM alive.
			setDaemon(true);
			start();
		}

		public void run()
		{
			int last = -1;
			while(running)
			{
				// One number for state and side: state 13 on side 2 gives 132. This holds while
				// the side index stays under 10.
				int now = battle().state * 10 + BattleScreen.currentSideIndex;
				if(now != last)
				{
					synchronized(this)
					{
						seen.append(' ').append(battle().state).append('/').append(BattleScreen.currentSideIndex);
					}
					last = now;
				}
				try
				{
					// 1 ms polls; a state held for less than that can still be missed.
					Thread.sleep(1);
				}
				catch(InterruptedException ex)
				{
					return;
				}
			}
		}

		// the states since the last call, as " state/side state/side ..."
		synchronized String take()
		{
			// Starts with a space and gets a trailing one, so a test can look for " 13/1 " with
			// spaces on both sides, for example in " 16/0 13/0 ".
			String s = seen.toString() + " ";
			seen.setLength(0);
			return s;
		}

		void finish()
		{
			running = false;
		}
	}
}

/*
 * Drives a running battle through MatchDriver and GameDriver, and checks its rules against the
 * game's own state. Most tests start a match and call MatchDriver.hold. While held, they set
 * fields or add actors directly. They then call MatchDriver.release and poll with short sleeps
 * until a flag, state or value shows up or a deadline passes. Positions are fixed point and are
 * shifted right by 12 to give pixels. The terrain tests copy the static TileMap.occupancy rows
 * first and put them back in a finally block, so later tests see the map unchanged.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/*
** The rules the battle rests on, checked on a running battle with the game's own methods: turn
** order between sides and alliances, damage and death, weapon locks, crates, mines and map
** items, the end of a battle, the computer's walk probe and flight time, and the terrain's spires.
*/
public class RulesTest
{
	static BattleScreen battle()
	{
		return MatchDriver.battle();
	}

	/**
	 * Runs the battle's nextTurn by its name through MatchDriver.call, so the turn order can be
	 * stepped without playing a turn.
	 */
	static void nextTurn() throws Exception
	{
		MatchDriver.call("nextTurn");
	}

	//
	// challenge level 5 (the player against three allied computer sides) from the menu, as once
	// it is open
	//
	static void alliedLevel() throws Exception
	{
		MatchDriver.mainMenu();
		// Bit 4 of the challenge mask is the bit for level 5; setting it lets the level start as
		// though it were already open.
		GameState.challengeMask |= 1 << 4;
		MatchDriver.challenge(4, 21);
		// Level 5 has four sides: the player and the three allied computer sides.
		assertEquals(4, GameState.sideCount);
	}

	/**
	 * Each teamHealth row holds a health at [0] and a team at [1]; the first row whose team
	 * matches gives the bar, and -1 comes back when no row matches.
	 */
	static int teamBar(int team)
	{
		for(int i = 0; i < battle().teamHealth.length; i++)
			if(battle().teamHealth[i][1] == team)
				return battle().teamHealth[i][0];
		return -1;
	}

	/**
	 * Builds an actor of the given kind at a pixel offset from another actor's origin. Hits is
	 * passed through as the kind's extra value, such as a crate's weapon index. The actor is not
	 * added to the scene here.
	 */
	static Actor at(int kind, Actor where, int dx, int dy, byte hits)
	{
		return new Actor(MatchDriver.game, MatchDriver.game.world, kind, (where.body.origin.x >> 12) + dx,
			(where.body.origin.y >> 12) + dy, 0, hits);
	}

	/**
	 * Polls every 5 ms until every bit of flag is set, and returns false once millis have passed.
	 * Below, flag 8 marks a crate taken or an item gone off, and 0x200 a mine that has lit.
	 */
	static boolean waitFor(Actor a, int flag, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while((a.flags & flag) != flag)
		{
			if(System.currentTimeMillis() > end)
				return false;
			Thread.sleep(5);
		}
		return true;
	}

	@Test
	public void turnsPassBetweenSidesAndAlliesNeverFollowEachOther() throws Exception
	{
		alliedLevel();
		MatchDriver.hold();
		// the lone player plays between each of the three allies
		int[] order = {1, 0, 2, 0, 3, 0, 1};
		// Side 0's current unit moves on each time a turn of side 0 begins, and wraps from 2 back
		// to 0.
		int[] playerUnit = {0, 1, 1, 2, 2, 0, 0};
		for(int k = 0; k < order.length; k++)
		{
			int turns = GameState.totalTurns;
			nextTurn();
			assertEquals("turn " + k, order[k], BattleScreen.currentSideIndex);
			assertEquals("counted", turns + 1, GameState.totalTurns);
			// State 16 comes with the player's side and 17 with a computer side; each nextTurn
			// also adds one to totalTurns.
			assertEquals("computer or player", order[k] == 0 ? 16 : 17, battle().state);
			assertEquals("the player's units take turns", playerUnit[k], GameState.sides[0].currentIndex);
		}
		// two against two: a side's ally never follows it
		GameState.sides[1].alliance = 0;
		GameState.sides[2].alliance = 1;
		GameState.sides[3].alliance = 1;
		// Clears every hasPlayed flag, then marks side 0 as current and already played, so the
		// next pick starts from a known round.
		for(int i = 0; i < 4; i++)
			GameState.sides[i].hasPlayed = false;
		BattleScreen.currentSideIndex = 0;
		GameState.sides[0].hasPlayed = true;
		// Starting from side 0 the order is 0, 2, 1, 3, 0, 2, 1, and each step crosses to the
		// other alliance.
		int[] pairs = {2, 1, 3, 0, 2, 1};
		for(int k = 0; k < pairs.length; k++)
		{
			nextTurn();
			assertEquals("two against two, turn " + k, pairs[k], BattleScreen.currentSideIndex);
		}
		// a side with no unit left is passed over
		GameState.sides[1].alliance = 1;
		for(int j = 0; j < GameState.sides[2].units.size(); j++)
			MatchDriver.unit(2, j).health = 0;
		for(int k = 0; k < 6; k++)
		{
			nextTurn();
			assertFalse("the dead side is passed over", BattleScreen.currentSideIndex == 2);
			// With side 2 out, side 0 must play on every even step k and a side of alliance 1 on
			// every odd step.
			assertEquals("the player plays every other turn", k % 2 == 0 ? 0 : 1, BattleScreen.currentSideIndex == 0 ? 0 : 1);
		}
		// The passed-over side also has its unit count and alive mask cleared.
		assertEquals(0, GameState.sides[2].unitCount);
		assertEquals(0, GameState.sides[2].aliveMask);
		MatchDriver.release();
	}

	@Test
	public void blastDamageIsShownThenAppliedAndKillsAtZero() throws Exception
	{
		MatchDriver.customMatch(2, 2, 0, 17);
		Actor hit = MatchDriver.unit(1, 0);
		Actor doomed = MatchDriver.unit(1, 1);
		int energy = hit.health;
		MatchDriver.hold();
		// a shell's blast at the first unit; the second unit has a fatal loss coming
		Actor blast = at(2, hit, 0, -4, (byte)0);
		blast.blastDamage = -25;
		battle().scene.addUnit(blast);
		doomed.healthChange = -(doomed.health + 5);
		MatchDriver.release();
		long end = System.currentTimeMillis() + 3000;
		// Waits up to 3 s for the blast to queue its loss in healthChange; health itself must not
		// move before the turn ends.
		while(hit.healthChange == 0 && System.currentTimeMillis() < end)
			Thread.sleep(5);
		int loss = hit.healthChange;
		assertTrue("the blast queues a loss", loss < 0);
		assertEquals("not applied yet", energy, hit.health);
		// the turn ends: each loss is shown, then applied
		GameDriver.press("0");
		BattleScreen.turnSeconds = 1;
		assertTrue("damage shown", MatchDriver.waitBattle(15, 3000));
		end = System.currentTimeMillis() + 15000;
		// Polls until both queued losses are used up. While the hit unit's healthChange still
		// holds the whole loss, its health must be the old value.
		while((hit.healthChange != 0 || doomed.healthChange != 0) && System.currentTimeMillis() < end)
		{
			if(hit.healthChange == loss)
				assertEquals("shown before it is applied", energy, hit.health);
			Thread.sleep(5);
		}
		// For example, a unit at 100 with a queued loss of -25 ends at 75.
		assertEquals("applied", energy + loss, hit.health);
		assertTrue("killed at zero", doomed.health <= 0);
		assertTrue("dying", doomed.phase == 4 || doomed.phase == 5);
		// Waits for side 1 in state 17, the computer's turn.
		assertTrue("the computer's turn follows", MatchDriver.waitSide(1, 17, 15000));
		// Side 1 had two units; the dead one leaves unitCount at 1 and aliveMask at 1, which is
		// bit 0 for the surviving first unit.
		assertEquals("the dead unit is taken off its side", 1, GameState.sides[1].unitCount);
		assertEquals(1, GameState.sides[1].aliveMask);
		// The bar for side 1's alliance holds only the surviving unit's health.
		assertEquals("the team bar holds what is left", hit.health, teamBar(GameState.sides[1].alliance));
	}

	@Test
	public void aDeathMakesOneCraterAndABlastThrowsAUnitOnce() throws Exception
	{
		MatchDriver.customMatch(1, 1, 0, 17);
		Actor doomed = MatchDriver.unit(1, 0);
		Actor hit = MatchDriver.unit(0, 0);
		MatchDriver.hold();
		// the death animation, tick by tick: its crater is made once, not on each tick of frame 8
		int craters = MatchDriver.countKind(2);
		doomed.health = 0;
		doomed.setPhase(4);
		// Steps the death, phase 4, by hand for up to 100 updates until it moves to phase 5; a
		// crater on every tick of one frame would add more than one kind 2 actor.
		for(int tick = 0; tick < 100 && doomed.phase == 4; tick++)
			doomed.update(battle().scene);
		assertEquals("the death ran through", 5, doomed.phase);
		assertEquals("one crater", craters + 1, MatchDriver.countKind(2));
		// a blast over a unit for several ticks throws it once
		Actor blast = at(2, hit, 0, -4, (byte)0);
		blast.blastDamage = -25;
		// Calls applyRangedHit by name as if the blast overlapped the unit on two ticks; the
		// second call must leave the queued loss as it was.
		MatchDriver.collide("applyRangedHit", hit, blast);
		int thrown = hit.healthChange;
		assertTrue("the blast throws the unit", thrown < 0);
		MatchDriver.collide("applyRangedHit", hit, blast);
		assertEquals("not again while they overlap", thrown, hit.healthChange);
		MatchDriver.release();
	}

	@Test
	public void aShortFlightIsTimedInMilliseconds() throws Exception
	{
		MatchDriver.customMatch(1, 1, 0, 19);
		MatchDriver.hold();
		// a shot let go 12 px over the ground lands in about a third of a second
		int x = MatchDriver.unit(0, 0).body.origin.x >> 12;
		int y = 0;
		while(!WeaponTest.solidCell(x >> 1, (y >> 1) + 1))
			y += 2;
		Actor probe = new Actor(MatchDriver.game, MatchDriver.game.world, 13, x, y - 12, 0, (byte)0);
		probe.reset(13, x, y - 12);
		probe.body.velocity.x = 0;
		probe.body.velocity.y = 0;
		// The step is 35/1000 of a second in fixed point, and the result is in milliseconds.
		int millis = battle().simulateHitTime(probe, FixedMath.divide(FixedMath.fromInt(35), FixedMath.fromInt(1000)));
		MatchDriver.release();
		assertTrue("under a second, not 0: " + millis, millis > 0 && millis < 1000);
	}

	@Test
	public void aSpireOnTheTopRowStaysOnTheMap() throws Exception
	{
		MatchDriver.customMatch(1, 1, 0, 43);
		MatchDriver.hold();
		TileMap level = MatchDriver.game.world.level;
		// TileMap.occupancy and TileMap.stage are static, so they are copied here and restored in
		// finally, whatever the assertion does.
		int[][] saved = new int[TileMap.occupancy.length][];
		for(int r = 0; r < saved.length; r++)
			saved[r] = (int[])TileMap.occupancy[r].clone();
		int stage = TileMap.stage;
		try
		{
			// the left spire's step with ground at x 32 on row 0; seed 1 builds a spire there,
			// its first rock 3 px higher
			TileMap.occupancy[0][0] |= 1 << 16;
			// A fresh points vector and stage 47 set up a single step; advanceStage must return 48
			// with the spire's rock above row 0.
			level.points = new java.util.Vector();
			TileMap.stage = 47;
			// A fixed seed makes the step build the spire.
			MatchDriver.seed(1);
			assertEquals(48, level.advanceStage());
		}
		finally
		{
			for(int r = 0; r < saved.length; r++)
				TileMap.occupancy[r] = saved[r];
			level.points = null;
			TileMap.stage = stage;
			MatchDriver.release();
		}
	}

	@Test
	public void aWeaponOpensAfterItsDelayRounds() throws Exception
	{
		MatchDriver.customMatch(1, 1, 0, 19);
		// Key 0 starts the turn; the loop then waits for flag 2 on the player's unit, the standing
		// flag.
		GameDriver.press("0");
		assertTrue(MatchDriver.waitBattle(2, 2000));
		long end = System.currentTimeMillis() + 3000;
		while((MatchDriver.unit(0, 0).flags & 2) == 0 && System.currentTimeMillis() < end)
			Thread.sleep(10);
		// Entry [1] of weapon 9's scheme row is its delay in rounds. A round is one turn of each
		// side, so the weapon opens at delay × sideCount turns.
		int delay = GameState.weaponScheme[GameState.itemIndex(9)][1];
		assertTrue("weapon 9 waits", delay > 0);
		// one turn short of its rounds, weapon 9 keeps the menu open
		GameState.totalTurns = delay * GameState.sideCount - 1;
		GameDriver.press("SOFT1");
		assertTrue("weapon menu", MatchDriver.waitBattle(3, 1000));
		// Two steps right from weapon 7, the active one, reach weapon 9. Selecting it while it is
		// locked leaves state 3, the weapon menu, and keeps 7 active.
		GameDriver.press("RIGHT");
		GameDriver.press("RIGHT");
		GameDriver.press("SELECT");
		assertEquals("still locked", 3, battle().state);
		assertEquals(7, GameState.sides[0].activeWeapon);
		// after them it is chosen, and its target cursor opens
		GameState.totalTurns = delay * GameState.sideCount;
		GameDriver.press("SELECT");
		assertEquals("chosen", 9, GameState.sides[0].activeWeapon);
		// State 14 is the target cursor.
		assertEquals("target cursor", 14, battle().state);
	}

	@Test
	public void cratesAddOneUpTo99AndEnergy25UpTo200() throws Exception
	{
		MatchDriver.customMatch(1, 1, 0, 23);
		Actor unit = MatchDriver.unit(0, 0);
		byte[] counts = GameState.sides[0].weaponCounts;
		MatchDriver.hold();
		// Each case is the count before and after a weapon crate: one is added up to 99, 99 stays
		// 99, -1 is left as it is, and 0 becomes 1.
		int[][] cases = {{1, 2}, {98, 99}, {99, 99}, {-1, -1}, {0, 1}};
		for(int k = 0; k < cases.length; k++)
		{
			counts[9] = (byte)cases[k][0];
			// Kind 6 is the weapon crate, and its hits value is the weapon index it fills; flag 8
			// on the crate marks it taken.
			Actor crate = at(6, unit, 0, 0, (byte)9);
			MatchDriver.collide("applyResourceGain", unit, crate);
			assertEquals("weapon crate on " + cases[k][0], cases[k][1], counts[9]);
			assertEquals("the crate is taken", 8, crate.flags & 8);
		}
		counts[43] = 2;
		// Kind 7, the tool crate, adds one to the tool count at index 43.
		MatchDriver.collide("applyResourceGain", unit, at(7, unit, 0, 0, (byte)43));
		assertEquals("tool crate", 3, counts[43]);
		Actor shell = at(13, unit, 0, 0, (byte)0);
		Actor crate = at(6, unit, 0, 0, (byte)9);
		counts[9] = 1;
		// A kind 13 shell touching a crate gains nothing and leaves the crate untaken.
		MatchDriver.collide("applyResourceGain", shell, crate);
		assertEquals("only units collect", 1, counts[9]);
		assertEquals(0, crate.flags & 8);
		// Energy crates, kind 8, add 25 capped at 200, so 190 gives 200, not 215.
		int[][] energy = {{100, 125}, {190, 200}, {200, 200}};
		for(int k = 0; k < energy.length; k++)
		{
			unit.health = energy[k][0];
			MatchDriver.collide("applyResourceGain", unit, at(8, unit, 0, 0, (byte)0));
			assertEquals("energy crate on " + energy[k][0], energy[k][1], unit.health);
		}
		unit.health = 100;
		// a weapon crate that lands on the unit in play is collected, with its message
		counts[15] = 3;
		// This crate starts 6 px above the unit and falls while the battle runs; message is read
		// by name and must show the count and the weapon's name.
		crate = at(6, unit, 0, -6, (byte)15);
		battle().scene.addUnit(crate);
		MatchDriver.release();
		assertTrue("collected", waitFor(crate, 8, 4000));
		assertEquals(4, counts[15]);
		assertEquals(" 1 x " + GameState.weaponNames[15] + " ", MatchDriver.field("message"));
	}

	@Test
	public void cratesDropOnFreeSpotsInPlainMatchesOnly() throws Exception
	{
		MatchDriver.customMatch(1, 1, 0, 29);
		MatchDriver.hold();
		int before = battle().scene.units.size;
		// Each drop adds a crate of kind 6 to 8 followed by a kind 9 cloud, so the loop skips
		// clouds and checks the actor after each crate.
		for(int k = 0; k < 60; k++)
			MatchDriver.call("dropCrate");
		int crates = 0;
		byte[] weapons = {14, 7, 9, 26, 15, 17, 18, 28, 39, 40, 21};
		byte[] tools = {43, 2, 0};
		for(int i = before; i < battle().scene.units.size; i++)
		{
			Actor a = (Actor)battle().scene.units.get(i);
			if(a.kind == 9)
				continue;
			assertTrue("a crate", a.kind >= 6 && a.kind <= 8);
			assertEquals("with its cloud", 9, ((Actor)battle().scene.units.get(i + 1)).kind);
			crates++;
			int x = a.body.origin.x >> 12;
			int y = a.body.origin.y >> 12;
			assertTrue("above the ground line", y < TileMap.groundY - 4);
			// A free spot has its occupancy bit clear. Row y>>1 holds 32 cells per word, so x 100,
			// y 40 is row 20, word 1, bit 18.
			assertEquals("on a free spot", 0, TileMap.occupancy[y >> 1][(x >> 1) / 32] & 1 << (x >> 1) % 32);
			if(a.kind == 6)
			{
				assertTrue("a weapon", indexOf(weapons, a.hits) >= 0);
				// Weapon 28, the airstrike, may drop only with bonus weapons on.
				assertTrue("no airstrike without bonus weapons", GameState.bonusWeapons || a.hits != 28);
			}
			if(a.kind == 7)
				assertTrue("a tool", indexOf(tools, a.hits) >= 0);
		}
		// Anywhere from 15 to 45 crates out of 60 tries counts as about half.
		assertTrue("about half the tries drop one: " + crates, crates >= 15 && crates <= 45);
		// none in a challenge
		GameState.challengeMode = true;
		before = battle().scene.units.size;
		for(int k = 0; k < 30; k++)
			MatchDriver.call("dropCrate");
		GameState.challengeMode = false;
		assertEquals("no crate in a challenge", before, battle().scene.units.size);
		MatchDriver.release();
	}

	/**
	 * Returns the first index of v in a, or -1.
	 */
	static int indexOf(byte[] a, int v)
	{
		for(int i = 0; i < a.length; i++)
			if(a[i] == v)
				return i;
		return -1;
	}

	@Test
	public void minesAndMapItemsLieOnTheGroundAndGoOff() throws Exception
	{
		MatchDriver.customMatch(1, 1, 0, 31);
		// Counts the mines, kind 12, and map items, kind 21, that the match placed at its start.
		int mines = MatchDriver.countKind(12);
		int items = MatchDriver.countKind(21);
		assertTrue("up to four mines: " + mines, mines <= 4);
		assertTrue("up to four map items: " + items, items <= 4);
		assertTrue("some are placed", mines + items > 0);
		Actor enemy = MatchDriver.unit(1, 0);
		int energy = enemy.health;
		MatchDriver.hold();
		// a mine by the computer's unit lights, then blows up under it
		Actor mine = at(12, enemy, 12, -2, (byte)0);
		battle().scene.addUnit(mine);
		// a blast at a map item sets it off
		Actor item = at(21, enemy, enemy.body.origin.x >> 12 > 192 ? -80 : 80, -20, (byte)0);
		battle().scene.addUnit(item);
		Actor blast = at(2, item, 0, -4, (byte)0);
		blast.blastDamage = -25;
		battle().scene.addUnit(blast);
		MatchDriver.release();
		assertTrue("the map item goes off", waitFor(item, 8, 3000));
		assertTrue("the mine lights", waitFor(mine, 0x200, 2000));
		assertTrue("and goes off", waitFor(mine, 8, 5000));
		long end = System.currentTimeMillis() + 2000;
		// The hurt can show as a queued loss or as lower health, whichever comes first.
		while(enemy.healthChange == 0 && enemy.health == energy && System.currentTimeMillis() < end)
			Thread.sleep(5);
		assertTrue("the unit by the mine is hurt", enemy.healthChange < 0 || enemy.health < energy);
	}

	@Test
	public void aMineOnTheGroundComesToRestAndTheTurnPasses() throws Exception
	{
		MatchDriver.customMatch(1, 1, 0, 31);
		MatchDriver.hold();
		// on the ground, out of both units' reach, nudged as a blast further off leaves it
		int x = 20;
		while(Math.abs(x - (MatchDriver.unit(0, 0).body.origin.x >> 12)) < 60
			|| Math.abs(x - (MatchDriver.unit(1, 0).body.origin.x >> 12)) < 60)
			x += 2;
		int y = 0;
		while(!WeaponTest.solidCell(x >> 1, (y >> 1) + 1))
			y += 2;
		Actor mine = new Actor(MatchDriver.game, MatchDriver.game.world, 12, x, y, 0, (byte)0);
		// A speed of 1024 is a quarter of 1 << 12, a quarter pixel in fixed point.
		mine.body.velocity.x = 1024;
		battle().scene.addUnit(mine);
		// the turn is over: the damage display waits for every body to be still
		battle().state = 15;
		MatchDriver.release();
		long end = System.currentTimeMillis() + 5000;
		while(BattleScreen.currentSideIndex == 0 && System.currentTimeMillis() < end)
			Thread.sleep(5);
		assertEquals("the turn passes, state " + battle().state, 1, BattleScreen.currentSideIndex);
		assertEquals("the mine lies still", 0, mine.body.velocity.x);
	}

	@Test
	public void theBattleEndsWhenOneAllianceIsLeftOrNobody() throws Exception
	{
		alliedLevel();
		MatchDriver.hold();
		// Puts every unit of the player's side 10 px below TileMap.groundY, leaving only the
		// allied computer sides.
		for(int j = 0; j < GameState.sides[0].units.size(); j++)
			MatchDriver.unit(0, j).body.origin.y = FixedMath.fromInt(TileMap.groundY + 10);
		MatchDriver.release();
		GameDriver.press("0");
		assertTrue("three allied sides left: the end", MatchDriver.waitBattle(11, 10000));
		// endResult 2 is one side or alliance left and 1 is nobody left; playerWon 0 is a loss.
		assertEquals("one side or alliance left", 2, ((Number)MatchDriver.field("endResult")).intValue());
		assertEquals("lost", 0, GameState.playerWon);

		MatchDriver.customMatch(1, 1, 0, 37);
		MatchDriver.hold();
		MatchDriver.unit(0, 0).body.origin.y = FixedMath.fromInt(TileMap.groundY + 10);
		MatchDriver.unit(1, 0).body.origin.y = FixedMath.fromInt(TileMap.groundY + 10);
		MatchDriver.release();
		GameDriver.press("0");
		assertTrue("nobody left: the end", MatchDriver.waitBattle(11, 10000));
		assertEquals("nobody survived", 1, ((Number)MatchDriver.field("endResult")).intValue());
	}

	@Test
	public void computersWalkProbeFollowsTheGroundAndStopsAtAnEdge() throws Exception
	{
		MatchDriver.customMatch(1, 1, 0, 41);
		MatchDriver.hold();
		// Saves every row and clears its first six words, the columns up to x 383 (6 × 32 cells ×
		// 2 px), so the shelf is the only ground there.
		int[][] saved = new int[TileMap.occupancy.length][];
		for(int r = 0; r < saved.length; r++)
		{
			saved[r] = (int[])TileMap.occupancy[r].clone();
			for(int c = 0; c < 6; c++)
				TileMap.occupancy[r][c] = 0;
		}
		try
		{
			// a shelf from x 100 to 199, its top at y 200
			for(int r = 100; r < 110; r++)
				for(int x = 100; x < 200; x += 2)
					TileMap.occupancy[r][(x >> 1) / 32] |= 1 << (x >> 1) % 32;
			// The step is 35/1000 of a second in fixed point, as in the flight test.
			int step = FixedMath.divide(FixedMath.fromInt(35), FixedMath.fromInt(1000));
			// Starts the probe at x 150, y 199, one pixel above the shelf's top; rows 100 to 109
			// cover y 200 to 219.
			Actor probe = new Actor(MatchDriver.game, MatchDriver.game.world, "probe", 0, 150, 199, 100, (byte)0);
			probe.setPhase(1);
			int x = battle().simulateWalkTo(probe, step) >> 12;
			// simulateWalkTo returns a fixed-point x; the shelf ends at x 199, and the bounds
			// allow a few pixels either side.
			assertTrue("walks right to the edge: " + x, x >= 190 && x <= 212);
			probe = new Actor(MatchDriver.game, MatchDriver.game.world, "probe", 0, 150, 199, 100, (byte)0);
			// Flag 1 turns the probe to walk left.
			probe.flags |= 1;
			probe.setPhase(1);
			x = battle().simulateWalkTo(probe, step) >> 12;
			assertTrue("walks left to the edge: " + x, x >= 88 && x <= 110);
			// in the air it falls, and stops before a long fall
			probe = new Actor(MatchDriver.game, MatchDriver.game.world, "probe", 0, 250, 60, 100, (byte)0);
			probe.setPhase(1);
			x = battle().simulateWalkTo(probe, step) >> 12;
			assertTrue("stops at once in the air: " + x, x >= 250 && x <= 262);
			assertTrue("gravity pulls down", Battlefield.gravityVector.y > 0);
		}
		finally
		{
			for(int r = 0; r < saved.length; r++)
				TileMap.occupancy[r] = saved[r];
			MatchDriver.release();
		}
	}
}

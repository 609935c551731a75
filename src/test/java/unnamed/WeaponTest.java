package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/*
** Each kind of weapon, chosen in the weapon menu and used by the human player in a quick match
** (the airstrike in a custom match with bonus weapons). The weapons' waiting rounds are first set
** to 0 in the Options' weapon settings, so that all of them can be chosen in the first round.
*/
public class WeaponTest
{
	/**
	 * Runs once for the class, so every test's first round may choose any weapon.
	 */
	@BeforeClass
	public static void noWaitingRounds() throws Exception
	{
		BattleTest.mainMenu();
		// Options, weapon settings, then the page of waiting rounds (left on the header row)
		tap("DOWN");
		tap("DOWN");
		tap("SELECT");
		assertEquals(5, GameScreen.screenState);
		tap("DOWN");
		tap("SELECT");
		assertEquals(11, GameScreen.screenState);
		// LEFT on the header row turns to the page of waiting rounds.
		tap("LEFT");
		assertEquals(15, GameScreen.screenState);
		// rows 1-12: weapons 0, 21, 2, 9, 26, 43, 15, 17, 18, 28, 39, 40
		for(int row = 1; row <= 12; row++)
		{
			tap("DOWN");
			// Row 1 is index 13 and row 2 is index 12; rows 3-12 are indexes 2-11. Indexes 0 and 1
			// already have no waiting rounds.
			int k = row == 1 ? 13 : row == 2 ? 12 : row - 1;
			int rounds = GameState.weaponScheme[k][1];
			// Each LEFT takes one round off; weapon 2 at index 2 starts with 2, so it gets two.
			for(int i = 0; i < rounds; i++)
				tap("LEFT");
		}
		// The right soft key saves the page; the check below then covers all 14 rows.
		tap("SOFT2");
		assertEquals("back to the options", 5, GameScreen.screenState);
		for(int k = 0; k < 14; k++)
			assertEquals("no waiting rounds, row " + k, 0, GameState.weaponScheme[k][1]);
		tap("SOFT1");
	}

	//
	// a short press: the menus take a key as it goes down
	//
	static void tap(String key) throws Exception
	{
		GameDriver.down(key);
		Thread.sleep(20);
		GameDriver.up(key);
		// The pause after release keeps two taps of the same key apart.
		Thread.sleep(40);
	}

	static BattleScreen battle()
	{
		return BattleTest.battle();
	}

	static Actor unit()
	{
		return BattleTest.unit();
	}

	//
	// the newest actor of the given kind in the scene, or null
	//
	static Actor newest(int kind)
	{
		ObjectList units = battle().scene.units;
		// Searches from the end, so of several of a kind the last in the list is returned; null
		// slots are skipped.
		for(int i = units.size - 1; i >= 0; i--)
		{
			Actor a = (Actor)units.get(i);
			if(a != null && a.kind == kind)
				return a;
		}
		return null;
	}

	//
	// holds the arrow keys in short bursts until the target cursor is near (x, y)
	//
	static void cursorTo(Actor cursor, int x, int y) throws Exception
	{
		// Gives up after 5 s, so callers check the cursor's position themselves.
		long end = System.currentTimeMillis() + 5000;
		int d;
		// Moves vertically first, then horizontally. Bursts are 100 ms while more than 24 px away
		// and 30 ms when close, and stop within 8 px.
		while(Math.abs(d = BattleTest.y(cursor) - y) > 8 && System.currentTimeMillis() < end)
			GameDriver.hold(d < 0 ? "DOWN" : "UP", Math.abs(d) > 24 ? 100 : 30);
		while(Math.abs(d = BattleTest.x(cursor) - x) > 8 && System.currentTimeMillis() < end)
			GameDriver.hold(d < 0 ? "RIGHT" : "LEFT", Math.abs(d) > 24 ? 100 : 30);
	}

	@Test
	public void chargedShotGrowsWhileHeldAndFiresOnRelease() throws Exception
	{
		BattleTest.quickMatch();
		assertEquals(7, BattleTest.side().activeWeapon);
		// Aims upward, which is why the shot's vertical velocity must be negative.
		GameDriver.hold("UP", 400);
		GameDriver.down("SELECT");
		assertTrue("charging", BattleTest.waitBattle(6, 1000));
		Thread.sleep(250);
		int power = BattleTest.hidden("power");
		assertTrue("power grows: " + power, power > 0 && power < 400);
		GameDriver.up("SELECT");
		assertTrue("fired on release", BattleTest.waitBattle(7, 1000));
		Actor shot = BattleScreen.lastShot;
		assertEquals(13, shot.kind);
		assertTrue("flies up and along the aim", shot.body.velocity.y < 0);

		// a shot held to full power fires by itself
		BattleTest.quickMatch();
		GameDriver.down("SELECT");
		assertTrue(BattleTest.waitBattle(6, 1000));
		assertTrue("fires by itself at full power", BattleTest.waitBattle(7, 2000));
		GameDriver.up("SELECT");
		Actor full = BattleScreen.lastShot;
		// A full charge launches the shot at about 400, within 30.
		assertEquals(400, FixedMath.toInt(full.body.velocity.magnitude()), 30);
	}

	@Test
	public void eachChargedWeaponThrowsItsOwnShot() throws Exception
	{
		// weapon: kind of the thrown actor (9 has its own test, with its target)
		int[][] weapons = {{14, 14}, {15, 16}, {17, 18}, {18, 15}};
		for(int i = 0; i < weapons.length; i++)
		{
			BattleTest.quickMatch();
			BattleTest.chooseWeapon(weapons[i][0]);
			assertEquals(weapons[i][0], BattleTest.side().activeWeapon);
			GameDriver.hold("SELECT", 200);
			assertTrue("weapon " + weapons[i][0] + " fired", BattleTest.waitBattle(7, 1000));
			assertEquals("weapon " + weapons[i][0], weapons[i][1], BattleScreen.lastShot.kind);
		}
	}

	@Test
	public void twoShotWeaponFiresTwiceInATurn() throws Exception
	{
		BattleTest.quickMatch();
		BattleTest.chooseWeapon(26);
		int ammo = BattleTest.side().weaponCounts[26];
		GameDriver.press("SELECT");
		assertTrue(BattleTest.waitBattle(7, 2000));
		Actor first = BattleScreen.lastShot;
		assertEquals(1, first.kind);
		assertTrue("aims again", BattleTest.waitBattle(9, 8000));
		// The unit must stand again before the second shot is taken.
		assertTrue(BattleTest.waitStanding(3000));
		GameDriver.press("SELECT");
		assertTrue(BattleTest.waitBattle(7, 2000));
		assertTrue("a second bullet", BattleScreen.lastShot != first);
		assertEquals(1, BattleScreen.lastShot.kind);
		assertTrue("then the turn ends", BattleTest.waitBattle(15, 8000));
		// Both bullets cost a single round.
		assertEquals("one round used", ammo - 1, BattleTest.side().weaponCounts[26]);
	}

	@Test
	public void meleeKicks() throws Exception
	{
		BattleTest.quickMatch();
		BattleTest.chooseWeapon(21);
		GameDriver.press("SELECT");
		assertTrue(BattleTest.waitBattle(8, 1000));
		assertEquals("the rising kick", 15, unit().phase);
	}

	@Test
	public void explosivesArePlacedAlongTheAim() throws Exception
	{
		// Triples {weapon, kind placed, battle state after placing}.
		int[][] weapons = {{39, 19, 7}, {40, 12, 8}};
		for(int i = 0; i < weapons.length; i++)
		{
			BattleTest.quickMatch();
			BattleTest.chooseWeapon(weapons[i][0]);
			int ux = BattleTest.x(unit());
			GameDriver.press("SELECT");
			long end = System.currentTimeMillis() + 1000;
			while(battle().state != weapons[i][2] && System.currentTimeMillis() < end)
				Thread.sleep(5);
			assertEquals(weapons[i][2], battle().state);
			Actor placed = BattleScreen.lastShot;
			assertEquals(weapons[i][1], placed.kind);
			assertEquals("10 px ahead", ux + 10, BattleTest.x(placed), 1);
			// the unit may walk away before the turn ends
			GameDriver.hold("LEFT", 300);
			assertTrue("walked away", BattleTest.x(unit()) < ux);
		}
	}

	@Test
	public void homingShotTurnsToItsTarget() throws Exception
	{
		BattleTest.quickMatch();
		BattleTest.chooseWeapon(9);
		assertEquals("target cursor", 14, battle().state);
		Actor cursor = BattleScreen.cameraTarget;
		assertEquals(10, cursor.kind);
		int cx = BattleTest.x(cursor);
		// right and a little up, into the open air
		cursorTo(cursor, cx + 90, BattleTest.y(cursor) - 30);
		// Checks 60 px rather than 90 because cursorTo stops short and may give up.
		assertTrue("cursor moves", BattleTest.x(cursor) > cx + 60);
		assertTrue("open sky", game().world.level.isFree((short)BattleTest.x(cursor), (short)BattleTest.y(cursor)));
		GameDriver.press("SELECT");
		assertEquals("aiming again", 2, battle().state);
		assertTrue(BattleScreen.showMarker);
		assertEquals(BattleTest.x(cursor), BattleScreen.markerX);
		// straight up, without wind: only the homing can take the shot to the right
		GameDriver.hold("UP", 1000);
		assertEquals(90, BattleScreen.angle);
		// Aimed straight up with no wind, so any drift to the right comes from the homing alone.
		assertEquals(0, Battlefield.windVector.x);
		// a charge of 120 or a little more: the shot is still in the air when the homing starts
		GameDriver.down("SELECT");
		long end = System.currentTimeMillis() + 2000;
		while(BattleTest.hidden("power") < 120 && System.currentTimeMillis() < end)
			Thread.sleep(1);
		GameDriver.up("SELECT");
		assertTrue(BattleTest.waitBattle(7, 1000));
		Actor shot = BattleScreen.lastShot;
		assertEquals(20, shot.kind);
		int x0 = BattleTest.x(shot);
		end = System.currentTimeMillis() + 3000;
		int best = Math.abs(x0 - BattleScreen.markerX);
		// Follows the shot until bit 8 of its flags is set or 3 s pass, keeping its closest
		// approach to the marker.
		while((shot.flags & 8) == 0 && System.currentTimeMillis() < end)
		{
			best = Math.min(best, Math.abs(BattleTest.x(shot) - BattleScreen.markerX));
			Thread.sleep(5);
		}
		assertTrue("turned to the target: from x " + x0 + " to " + BattleScreen.markerX + ", came within " + best,
			best < Math.abs(x0 - BattleScreen.markerX) / 3);
	}

	@Test
	public void airstrikeComesFromEitherSide() throws Exception
	{
		for(int from = 0; from < 2; from++)
		{
			BattleTest.customMatch(true);
			BattleTest.chooseWeapon(28);
			assertEquals(14, battle().state);
			GameDriver.press(from == 0 ? "ASTERISK" : "POUND");
			GameDriver.press("SELECT");
			assertTrue(BattleTest.waitBattle(7, 1000));
			Actor plane = BattleScreen.lastShot;
			assertEquals(22, plane.kind);
			if(from == 0)
				assertTrue("flies in from the left", BattleTest.x(plane) < 0 && plane.body.velocity.x > 0);
			else
				assertTrue("flies in from the right", BattleTest.x(plane) > 384 && plane.body.velocity.x < 0);
			assertTrue("the camera follows the plane", BattleScreen.cameraTarget == plane);
		}
	}

	@Test
	public void airstrikeNeedsBonusWeapons() throws Exception
	{
		BattleTest.customMatch(false);
		// The side holds airstrikes, yet without bonus weapons choosing one takes them away and
		// keeps weapon 7.
		assertTrue(BattleTest.side().weaponCounts[28] != 0);
		BattleTest.chooseWeapon(28);
		assertEquals("not given", 0, BattleTest.side().weaponCounts[28]);
		assertEquals(7, BattleTest.side().activeWeapon);
	}

	@Test
	public void teleportMovesTheUnitToAFreeSpot() throws Exception
	{
		BattleTest.quickMatch();
		BattleTest.chooseWeapon(2);
		assertEquals(14, battle().state);
		Actor cursor = BattleScreen.cameraTarget;
		cursorTo(cursor, BattleTest.x(cursor) + 100, BattleTest.y(cursor) - 50);
		int tx = BattleTest.x(cursor);
		int ty = BattleTest.y(cursor);
		assertTrue("a free spot", game().world.level.isFree((short)tx, (short)ty));
		GameDriver.press("SELECT");
		assertTrue("committed", battle().state == 5 || battle().state == 6);
		long end = System.currentTimeMillis() + 4000;
		while(Math.abs(BattleTest.x(unit()) - tx) > 2 && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertEquals("moved to the spot", tx, BattleTest.x(unit()), 2);
	}

	static Game game()
	{
		return BattleTest.game;
	}

	@Test
	public void girderTurnsFourWaysAndIsPlaced() throws Exception
	{
		BattleTest.quickMatch();
		BattleTest.chooseWeapon(43);
		assertEquals(14, battle().state);
		Actor cursor = BattleScreen.cameraTarget;
		assertEquals(0, cursor.frame);
		// POUND turns the girder forward one of four frames and ASTERISK back one, so ASTERISK
		// from 0 gives 3.
		GameDriver.press("POUND");
		assertEquals(1, cursor.frame);
		GameDriver.press("POUND");
		GameDriver.press("POUND");
		assertEquals(3, cursor.frame);
		GameDriver.press("POUND");
		assertEquals("four ways round", 0, cursor.frame);
		GameDriver.press("ASTERISK");
		assertEquals(3, cursor.frame);
		GameDriver.press("ASTERISK");
		GameDriver.press("ASTERISK");
		GameDriver.press("ASTERISK");
		assertEquals(0, cursor.frame);
		// up into the free sky over the unit
		cursorTo(cursor, BattleTest.x(cursor), BattleTest.y(cursor) - 60);
		int gx = BattleTest.x(cursor);
		int gy = BattleTest.y(cursor);
		assertTrue("free sky", game().world.level.isFree((short)gx, (short)gy));
		GameDriver.press("SELECT");
		assertTrue("placed", battle().state == 5 || battle().state == 8);
		// The placed girder fills the very spot that was free before.
		assertFalse("the girder is solid", game().world.level.isFree((short)gx, (short)gy));
	}

	//
	// a terrain cell of the map (2 x 2 px)
	//
	static boolean solidCell(int cx, int cy)
	{
		// Bounds are checked first so occupancy is never indexed outside the map. Each row packs
		// 32 cells per int, so cell 70 is bit 6 of word 2.
		return TileMap.inBounds(cx / 32, cy, cx % 32) && (TileMap.occupancy[cy][cx / 32] & 1 << cx % 32) != 0;
	}

	//
	// whether cells (rows r0-r1, columns c0-c1) of a girder's 12 x 12 cells at (x, y) hit terrain
	//
	static boolean hits(int x, int y, int r0, int r1, int c0, int c1)
	{
		for(int r = r0; r <= r1; r++)
			for(int c = c0; c <= c1; c++)
				if(solidCell((x >> 1) + c, (y >> 1) + r))
					return true;
		return false;
	}

	@Test
	public void girderIsCheckedWithItsOwnShape() throws Exception
	{
		BattleTest.quickMatch();
		// a spot by a wall: the horizontal bar (rows 4-6) runs into the terrain, the vertical
		// one (columns 4-6) stays free
		int gx = -1, gy = -1;
		// Steps of 2 px move one cell; the search stops at the first spot found.
		for(int y = 20; y < 200 && gx < 0; y += 2)
			for(int x = 20; x < 340 && gx < 0; x += 2)
				if(hits(x, y, 4, 6, 0, 11) && !hits(x, y, 0, 11, 4, 6))
				{
					gx = x;
					gy = y;
				}
		assertTrue("a spot by a wall", gx >= 0);
		TileMap map = game().world.level;
		// Shapes 8 and 10 are the horizontal and vertical girders, checked at the same spot.
		assertFalse("horizontal girder refused", map.checkClearance((short)gx, (short)gy, (byte)8));
		assertTrue("vertical girder allowed", map.checkClearance((short)gx, (short)gy, (byte)10));
	}

	@Test
	public void girderAtTheMapsBottomEdgeLeavesTheKeysWorking() throws Exception
	{
		BattleTest.quickMatch();
		BattleTest.chooseWeapon(43);
		Actor cursor = BattleScreen.cameraTarget;
		cursorTo(cursor, BattleTest.x(unit()), 244);
		// the horizontal bar's rows reach the map's last row and below
		while(BattleTest.y(cursor) < 244)
			GameDriver.hold("DOWN", 30);
		// refused or placed, as its rows within the map say; either way the keys still work
		GameDriver.press("SELECT");
		// The pause menu opening proves input was not left stuck. The second SOFT2 closes it
		// again.
		GameDriver.press("SOFT2");
		assertTrue("the pause menu opens", Game.gamePaused);
		GameDriver.press("SOFT2");
	}

	@Test
	public void girderOffTheMapsRightEdgeIsRefusedAndTheKeysKeepWorking() throws Exception
	{
		BattleTest.quickMatch();
		BattleTest.chooseWeapon(43);
		// the unit stands on the ground near the right edge
		int row = 0;
		// Finds the first solid cell going down at cell column 180, which is 360 px. It gives up
		// at row 127.
		while(row < 127 && !solidCell(180, row))
			row++;
		unit().body.origin.x = FixedMath.fromInt(360);
		// Places the unit 8 px above that ground.
		unit().body.origin.y = FixedMath.fromInt(row * 2 - 8);
		Actor cursor = BattleScreen.cameraTarget;
		cursorTo(cursor, 360, row * 2 - 8);
		while(BattleTest.x(cursor) < 392)
			GameDriver.hold("RIGHT", 30);
		GameDriver.press("SELECT");
		// State 14 means the target cursor is still up, so the refusal did not end the turn.
		assertEquals("refused, the turn goes on", 14, battle().state);
		int x = BattleTest.x(cursor);
		GameDriver.hold("LEFT", 300);
		assertTrue("the cursor still moves", BattleTest.x(cursor) < x);
	}

	@Test
	public void jetpackFliesOnTheThrustKeysOncePerTurn() throws Exception
	{
		BattleTest.quickMatch();
		BattleTest.chooseWeapon(0);
		assertEquals(0, BattleTest.side().activeWeapon);
		int ammo = BattleTest.side().weaponCounts[0];
		GameDriver.press("SELECT");
		assertTrue(BattleTest.waitBattle(8, 1000));
		assertEquals("one used", ammo - 1, BattleTest.side().weaponCounts[0]);
		assertEquals("flying", 16, unit().phase);
		// A fresh flight starts with 60 fuel.
		assertEquals(60, unit().jetpackFuel);
		int y0 = BattleTest.y(unit());
		GameDriver.hold("UP", 500);
		assertTrue("thrust up lifts the unit: " + y0 + " " + BattleTest.y(unit()), BattleTest.y(unit()) < y0 - 5);
		assertTrue("fuel used", unit().jetpackFuel < 60);
		int x0 = BattleTest.x(unit());
		GameDriver.hold("RIGHT", 300);
		assertTrue("thrust to the right", BattleTest.x(unit()) > x0);
		GameDriver.press("SELECT");
		assertEquals("flight over", 2, battle().state);
		assertTrue(BattleTest.waitStanding(4000));
		// once a turn
		BattleTest.chooseWeapon(0);
		// A second jetpack in the same turn is not taken, and the weapon menu (state 3) stays
		// open.
		assertEquals("the menu stays open", 3, battle().state);
	}
}

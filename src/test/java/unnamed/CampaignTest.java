package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/*
** The 9 campaign missions: each starts from the campaign screen on its own landscape with its
** teams at their fixed spots, the missions with an objective carry item 48 and its crate, and a
** won mission is stored and opens the next one.
*/
public class CampaignTest
{
	// the landscape of each mission
	static final int[] MAP = {0, 0, 0, 1, 1, 1, 0, 0, 0};
	// where the player's first unit is put in each mission
	static final int[] FIRST_X = {118, 84, 362, 98, 46, 16, 369, 45, 61};
	// the missions whose objective is item 48
	static final boolean[] OBJECTIVE = {false, true, false, true, false, true, true, false, true};

	/**
	 * The objective's crate is an actor of kind 6 whose hits is 48. The units list may hold nulls,
	 * and the method returns null when there is no such crate.
	 */
	static Actor itemCrate()
	{
		for(int i = 0; i < MatchDriver.battle().scene.units.size; i++)
		{
			Actor a = (Actor)MatchDriver.battle().scene.units.get(i);
			if(a != null && a.kind == 6 && a.hits == 48)
				return a;
		}
		return null;
	}

	@Test
	public void everyMissionLoadsWithItsTeamsAtTheirSpots() throws Exception
	{
		MatchDriver.mainMenu();
		// as after winning them all
		GameState.missionMask = 0x1FF;
		// missionMask has one bit per mission. With all 9 open, RIGHT can reach every one.
		for(int mission = 0; mission < 9; mission++)
		{
			String at = "mission " + mission;
			MatchDriver.mainMenu();
			// SELECT opens Play, two DOWNs and SELECT open the campaign screen, and RIGHT steps
			// until the wanted mission shows.
			GameDriver.tap("SELECT");
			GameDriver.tap("DOWN");
			GameDriver.tap("DOWN");
			GameDriver.tap("SELECT");
			while(GameState.missionIndex != mission)
				GameDriver.tap("RIGHT");
			// The slot counts are taken from the campaign screen before SELECT starts the mission.
			int[] counts = (int[])GameState.slotCounts.clone();
			GameDriver.tap("SELECT");
			MatchDriver.firstTurn();
			assertTrue(GameState.campaignMode);
			assertFalse(GameState.challengeMode);
			assertFalse("no bonus weapons", GameState.bonusWeapons);
			assertEquals(at + " landscape", MAP[mission], GameState.mapIndex);
			// Sides are numbered in slot order, skipping empty slots. Side 0 is always the
			// player's.
			int side = 0;
			for(int slot = 0; slot < 4; slot++)
			{
				if(counts[slot] == 0)
					continue;
				TeamSpawner s = GameState.sides[side];
				assertEquals(at + " units", counts[slot], s.units.size());
				assertEquals(at + " the player against one alliance", side == 0 ? 0 : 1, s.alliance);
				assertEquals(at, side != 0, s.computerControlled);
				for(int j = 0; j < s.units.size(); j++)
					assertEquals(at + " energy", 100, ((Actor)s.units.elementAt(j)).health);
				side++;
			}
			assertEquals(at + " sides", side, GameState.sideCount);
			assertTrue(at + " sides", side >= 2);
			// Dropping 12 fractional bits gives whole pixels. The 2 px margin allows for the unit
			// settling onto the ground.
			int x = MatchDriver.unit(0, 0).body.origin.x >> 12;
			assertTrue(at + " first unit at its spot, x " + x, Math.abs(x - FIRST_X[mission]) <= 2);
			assertEquals(at + " no mines", 0, MatchDriver.countKind(12));
			assertEquals(at + " no map items", 0, MatchDriver.countKind(21));
			assertEquals(at + " objective", OBJECTIVE[mission] ? 1 : 0, GameState.objectiveType);
			assertEquals(at + " item 48", OBJECTIVE[mission] ? 1 : 0, GameState.sides[0].weaponCounts[48]);
			assertEquals(at + " item 48's crate", OBJECTIVE[mission], itemCrate() != null);
		}
	}

	//
	// the computer's units drown; the battle ends at the player's next move
	//
	static void winMission() throws Exception
	{
		// Every side from 1 up is the computer's.
		for(int i = 1; i < GameState.sideCount; i++)
			MatchDriver.drown(i);
		GameDriver.press("0");
		assertTrue("end screen", MatchDriver.waitBattle(11, 10000));
		assertEquals("objective met", 1, GameState.objectiveMet);
		assertEquals("won", 1, GameState.playerWon);
	}

	//
	// from the end screen back to the menu, and on to the campaign screen
	//
	static void campaignScreen() throws Exception
	{
		GameDriver.tap("SOFT2");
		assertTrue(GameDriver.waitState(10, 5000));
		assertEquals(2, GameScreen.screenState);
		GameDriver.tap("DOWN");
		GameDriver.tap("DOWN");
		GameDriver.tap("SELECT");
		assertEquals(22, GameScreen.screenState);
	}

	@Test
	public void aWonMissionIsStoredAndOpensTheNext() throws Exception
	{
		MatchDriver.mainMenu();
		// Only the first mission is open, so a win must set bit 1, giving a mask of 3.
		GameState.missionMask = 1;
		MatchDriver.campaign(0, 13);
		winMission();
		long end = System.currentTimeMillis() + 2000;
		// The new bit is set after the end screen shows, so the test waits for it.
		while((GameState.missionMask & 2) == 0 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals("mission 2 open", 3, GameState.missionMask & 0x1FF);
		assertEquals("and stored", 3, ChallengeTest.storedProgress()[1] & 0x1FF);

		// back in the menu the campaign screen opens on the new mission, which starts and, with
		// item 48 kept, is won as well
		campaignScreen();
		assertEquals("the next mission", 1, GameState.missionIndex);
		GameDriver.tap("SELECT");
		MatchDriver.firstTurn();
		assertEquals(1, GameState.missionIndex);
		assertEquals(3, GameState.sideCount);
		assertTrue("its item 48 crate", itemCrate() != null);
		winMission();
		assertEquals("item 48 kept", 1, GameState.sides[0].weaponCounts[48]);
		end = System.currentTimeMillis() + 2000;
		while((GameState.missionMask & 4) == 0 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		// A mask of 7 means missions 1 to 3 are open, that is, bits 0 to 2.
		assertEquals("mission 3 open and stored", 7, ChallengeTest.storedProgress()[1] & 0x1FF);
		campaignScreen();
		assertEquals(2, GameState.missionIndex);
	}
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/*
** The 12 challenge levels: each starts from the challenge screen with the teams it shows and
** its units' starting energy; a won level is stored and opens the next one.
*/
public class ChallengeTest
{
	// every unit's starting energy, by level
	static final int[] ENERGY = {100, 100, 30, 65, 40, 40, 40, 45, 40, 55, 80, 35};

	//
	// the progress record as stored: challenge mask, campaign mask
	//
	static int[] storedProgress() throws Exception
	{
		// Opening without creating makes this throw if no progress was ever saved. Record 2 holds
		// the challenge mask, then the campaign mask, and they are read in that order.
		RecordStore store = RecordStore.openRecordStore("rpWoRmS2007RMS_067", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(2)));
		int[] masks = {in.readInt(), in.readInt()};
		in.close();
		store.closeRecordStore();
		return masks;
	}

	//
	// the battle's sides are the teams the challenge screen showed, in slot order
	//
	static void checkSides(int level, int[] ids, int[] colors, int[] counts)
	{
		int side = 0;
		for(int slot = 0; slot < 4; slot++)
		{
			// Slot id 9 marks an empty slot, which gets no side.
			if(ids[slot] == 9)
				continue;
			TeamSpawner s = GameState.sides[side];
			String at = "level " + level + " side " + side;
			// The team's name sits at index id * 5 of slotNames.
			assertEquals(at, GameState.slotNames[ids[slot] * 5], s.teamName);
			assertEquals(at, colors[slot], s.alliance);
			assertEquals(at, counts[slot], s.units.size());
			// Team ids 4 and up belong to the computer.
			assertEquals(at + " computer", ids[slot] >= 4, s.computerControlled);
			for(int j = 0; j < s.units.size(); j++)
				assertEquals(at + " energy", ENERGY[level], ((Actor)s.units.elementAt(j)).health);
			side++;
		}
		assertEquals("level " + level + " sides", side, GameState.sideCount);
		assertTrue("level " + level + ": the player's team and a computer team", side >= 2);
		assertEquals("the player's own team first", 0, ids[0]);
		assertEquals("the player begins", 0, BattleScreen.currentSideIndex);
	}

	@Test
	public void everyLevelLoadsWithTheTeamsItShows() throws Exception
	{
		MatchDriver.mainMenu();
		// as after winning them all
		GameState.challengeMask = 0xFFF;
		// challengeMask has one bit per level. With all 12 open, RIGHT can reach every one.
		for(int level = 0; level < 12; level++)
		{
			MatchDriver.mainMenu();
			GameDriver.tap("SELECT");
			GameDriver.tap("DOWN");
			GameDriver.tap("SELECT");
			while(GameState.levelIndex != level)
				GameDriver.tap("RIGHT");
			int[] ids = (int[])GameState.slotIds.clone();
			int[] colors = (int[])GameState.slotColors.clone();
			int[] counts = (int[])GameState.slotCounts.clone();
			GameDriver.tap("SELECT");
			MatchDriver.firstTurn();
			assertTrue(GameState.challengeMode);
			assertFalse(GameState.campaignMode);
			checkSides(level, ids, colors, counts);
		}
	}

	@Test
	public void aWonLevelIsStoredAndOpensTheNext() throws Exception
	{
		MatchDriver.mainMenu();
		// Only the first level is open, so a win must set bit 1, giving a mask of 3.
		GameState.challengeMask = 1;
		MatchDriver.challenge(0, 11);
		// the computer's units drown
		for(int i = 1; i < GameState.sideCount; i++)
			MatchDriver.drown(i);
		// Key 0 starts the turn, and the battle ends there because no computer unit is left.
		GameDriver.press("0");
		assertTrue("end screen", MatchDriver.waitBattle(11, 10000));
		assertEquals("won", 1, GameState.playerWon);
		long end = System.currentTimeMillis() + 2000;
		while((GameState.challengeMask & 2) == 0 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals("level 2 open", 3, GameState.challengeMask & 0xFFF);
		assertEquals("and stored", 3, storedProgress()[0] & 0xFFF);

		// back in the menu the challenge screen opens on the new level, which starts
		GameDriver.tap("SOFT2");
		assertTrue(GameDriver.waitState(10, 5000));
		assertEquals(2, GameScreen.screenState);
		GameDriver.tap("DOWN");
		GameDriver.tap("SELECT");
		assertEquals(21, GameScreen.screenState);
		assertEquals("the next level", 1, GameState.levelIndex);
		GameDriver.tap("SELECT");
		MatchDriver.firstTurn();
		assertEquals(1, GameState.levelIndex);
		assertEquals(2, GameState.sideCount);
	}
}

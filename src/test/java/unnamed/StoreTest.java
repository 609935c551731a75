package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/*
** The record store: the defaults of a first run, and what a restart reads back of the choices
** made in the menus. The first run's defaults are checked before the menus change anything.
*/
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoreTest
{
	/**
	 * Both tests open the store by this name: the first counts its records, the second hands it to
	 * a new GameState.
	 */
	static final String STORE = "rpWoRmS2007RMS_067";

	// the weapon scheme of a first run ([k][0] ammo, [k][1] delay, [k][2] crate weight)
	static final byte[][] SCHEME = {
		{-1, 0, 0}, {-1, 0, 0}, {2, 2, 2}, {1, 2, 2}, {2, 1, 3}, {2, 0, 2}, {3, 0, 3},
		{3, 0, 3}, {2, 1, 3}, {1, 4, 1}, {2, 2, 2}, {2, 1, 2}, {3, 0, 3}, {2, 0, 2}};

	/**
	 * The class fixes name order, so this runs before keptAcrossRestart and the store still holds
	 * only what a first run writes.
	 */
	@Test
	public void defaultsOnFirstRun() throws Exception
	{
		Game game = GameDriver.start();
		assertTrue("a first run asks for the language", GameDriver.waitState(16, 30000));
		assertTrue(game.world.empty);
		// Two DOWNs and SELECT pick the third language, which is index 2 as checked below.
		GameDriver.tap("DOWN");
		GameDriver.tap("DOWN");
		GameDriver.tap("SELECT");
		GameDriver.toMainMenu();
		RecordStore store = RecordStore.openRecordStore(STORE, false);
		assertEquals("settings and progress records", 2, store.getNumRecords());
		store.closeRecordStore();
		assertEquals(2, GameState.languageIndex);
		assertTrue("music on", GameState.musicOn);
		for(int k = 0; k < 14; k++)
			for(int c = 0; c < 3; c++)
				assertEquals("scheme " + k + "," + c, SCHEME[k][c], GameState.weaponScheme[k][c]);
		// Bit 0 only: the first entry is open and nothing else.
		assertEquals("only challenge 1 open", 1, GameState.challengeMask);
		assertEquals("only mission 1 open", 1, GameState.missionMask);
		assertEquals("team names of the language", StartupTest.readLine("it", 127), GameState.slotNames[0]);
		assertEquals(StartupTest.readLine("it", 128), GameState.slotNames[1]);
	}

	@Test
	public void keptAcrossRestart() throws Exception
	{
		Game game = GameDriver.start();
		GameDriver.toMainMenu();
		// Options: the team's name gets a '0' in its last column, saved by the right soft key
		GameDriver.tap("DOWN");
		GameDriver.tap("DOWN");
		GameDriver.tap("SELECT");
		GameDriver.tap("SELECT");
		assertEquals("name editor", 10, GameScreen.screenState);
		GameDriver.tap("SELECT");
		// Seven RIGHTs reach column 7, and UP turns that character into the '0' checked below.
		for(int i = 0; i < 7; i++)
			GameDriver.tap("RIGHT");
		GameDriver.tap("UP");
		GameDriver.tap("SOFT2");
		assertEquals(5, GameScreen.screenState);
		String name = GameState.slotNames[0];
		assertEquals('0', name.charAt(7));
		// the weapons' first row (weapon 0): one more ammo, saved by the right soft key
		int ammo = GameState.weaponScheme[13][0] < 9 ? GameState.weaponScheme[13][0] + 1 : -1;
		GameDriver.tap("DOWN");
		GameDriver.tap("SELECT");
		GameDriver.tap("DOWN");
		GameDriver.tap("RIGHT");
		GameDriver.tap("SOFT2");
		assertEquals(ammo, GameState.weaponScheme[13][0]);
		// music off (the options' cursor is back on the first row), saved when leaving them
		GameDriver.tap("DOWN");
		GameDriver.tap("DOWN");
		GameDriver.tap("SELECT");
		assertFalse(GameState.musicOn);
		// Leaving the options is the step that saves the music setting, so it must come before the
		// restart.
		GameDriver.tap("SOFT1");
		assertEquals(1, GameScreen.screenState);
		// a won challenge 3 and mission 2, saved as the battle does
		GameState.challengeMask |= 1 << 3;
		GameState.missionMask |= 1 << 2;
		game.world.saveProgress();

		// the statics as a new start leaves them, then a new GameState on the same store and
		// its first loading step, as Game runs it
		GameState.languageIndex = 0;
		GameState.musicOn = true;
		GameState.weaponScheme[13][0] = 0;
		GameState.slotNames[0] = "";
		GameState.challengeMask = 1;
		GameState.missionMask = 1;
		GameState restarted = new GameState(game, STORE);
		try
		{
			// The store already holds records, so the new state skips the language screen.
			assertFalse("no language screen after a restart", restarted.empty);
			restarted.load();
			assertEquals("language", 2, GameState.languageIndex);
			assertEquals("its texts", StartupTest.readLine("it", 7), GameState.texts[7]);
			assertEquals("edited name", name, GameState.slotNames[0]);
			assertEquals("unit names of the language", StartupTest.readLine("it", 128), GameState.slotNames[1]);
			assertEquals("weapon scheme", ammo, GameState.weaponScheme[13][0]);
			assertFalse("music", GameState.musicOn);
			// 1 | 1 << 3 is 9.
			assertEquals("challenges", 1 | 1 << 3, GameState.challengeMask);
			// 1 | 1 << 2 is 5.
			assertEquals("missions", 1 | 1 << 2, GameState.missionMask);
		}
		finally
		{
			// Runs even when a check fails, so later tests use the running game's world and not
			// the copy made here.
			GameState.instance = game.world;
		}
	}
}

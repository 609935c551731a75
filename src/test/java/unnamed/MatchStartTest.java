/*
 * Every test shares the one game that GameDriver.start caches, so each begins in the main menu and
 * the @After step walks any started battle back out. A test presses the menu keys a player would,
 * calls loading() to see the game leave state 10, and only then reads the static GameState fields
 * the menu filled in. Those fields are checked while the battle is still loading, before it can
 * change them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/*
** Each way the menus start a match leaves the menu for the battle's loading (Game state 11,
** then 12) with its setup; the battle's pause menu then leads back to the main menu.
*/
public class MatchStartTest
{
	Game game;

	@Before
	public void toMainMenu() throws Exception
	{
		game = GameDriver.start();
		GameDriver.toMainMenu();
	}

	// the battle loads; pause, "quit to menu?", yes
	@After
	public void leaveBattle() throws Exception
	{
		// A test that never left the menu has no battle to leave, and waiting for state 13 would
		// fail after 20 s.
		if(game.state == 10)
			return;
		assertTrue("battle loaded", GameDriver.waitState(13, 20000));
		// SOFT2 opens the pause, SOFT1 asks "quit to menu?", and SOFT2 answers yes.
		GameDriver.tap("SOFT2");
		assertTrue(Game.gamePaused);
		GameDriver.tap("SOFT1");
		GameDriver.tap("SOFT2");
		assertTrue("back in the menu", GameDriver.waitState(10, 5000));
		assertEquals(1, GameScreen.screenState);
	}

	// true once the game leaves the menu for the battle's loading
	boolean loading() throws Exception
	{
		// Polls every 10 ms for up to 2 s while the menu is still shown. Only states 11 and 12
		// count, so a refused start that stays in 10 returns false.
		long end = System.currentTimeMillis() + 2000;
		while(game.state == 10 && System.currentTimeMillis() < end)
			Thread.sleep(10);
		return game.state == 11 || game.state == 12;
	}

	@Test
	public void quickMatch() throws Exception
	{
		// The first SELECT opens the Play submenu and the second takes its first item, the quick
		// game.
		GameDriver.tap("SELECT");
		GameDriver.tap("SELECT");
		assertTrue(loading());
		assertEquals("the player's team", 0, GameState.slotIds[0]);
		assertEquals("against computer team 8", 8, GameState.slotIds[1]);
		assertEquals(4, GameState.slotCounts[0]);
		assertEquals(4, GameState.slotCounts[1]);
		// Slot id 9 marks an empty slot, and mapIndex -1 asks for a random landscape.
		assertEquals("no third team", 9, GameState.slotIds[2]);
		assertEquals("random landscape", -1, GameState.mapIndex);
		assertFalse(GameState.challengeMode);
		assertFalse(GameState.campaignMode);
	}

	@Test
	public void customMatch() throws Exception
	{
		GameDriver.tap("DOWN");
		GameDriver.tap("SELECT");
		// On the teams page SOFT2 only turns to the options page. The three DOWNs then reach the
		// landscape row, where SELECT moves mapIndex from 0 to 1, and the second SOFT2 starts.
		GameDriver.tap("SOFT2");
		assertEquals("the options page does not start yet", 10, game.state);
		GameDriver.tap("DOWN");
		GameDriver.tap("DOWN");
		GameDriver.tap("DOWN");
		GameDriver.tap("SELECT");
		GameDriver.tap("SOFT2");
		assertTrue(loading());
		assertEquals("landscape 2", 1, GameState.mapIndex);
		assertEquals(4, GameState.slotIds[1]);
		assertFalse(GameState.challengeMode);
		assertFalse(GameState.campaignMode);
	}

	@Test
	public void customMatchWithAnEmptySecondSlot() throws Exception
	{
		GameDriver.tap("DOWN");
		GameDriver.tap("SELECT");
		// the cursor starts on the second team: emptied
		GameDriver.tap("SELECT");
		while(GameState.slotIds[1] != 9)
			GameDriver.tap("DOWN");
		GameDriver.tap("SELECT");
		// the third: computer team 4
		GameDriver.tap("DOWN");
		GameDriver.tap("SELECT");
		while(GameState.slotIds[2] != 4)
			GameDriver.tap("DOWN");
		GameDriver.tap("SELECT");
		// the empty second slot's colour: the first one's
		GameDriver.tap("UP");
		GameDriver.tap("RIGHT");
		GameDriver.tap("RIGHT");
		while(GameState.slotColors[1] != GameState.slotColors[0])
			GameDriver.tap("SELECT");
		// One SOFT2 goes from the teams page to the options page and the next one starts. The
		// colour shared with slot 0 does not block the start, because slot 1 is empty.
		GameDriver.tap("SOFT2");
		GameDriver.tap("SOFT2");
		assertTrue(loading());
		assertTrue("battle loaded", GameDriver.waitState(13, 20000));
		// Only filled slots become sides, so slot 2's computer team is sides[1].
		assertEquals("the filled slots' sides", 2, GameState.sideCount);
		assertTrue(GameState.sides[1].computerControlled);
		assertFalse("both sides are marked as not played", GameState.sides[1].hasPlayed);
	}

	@Test
	public void challenge() throws Exception
	{
		GameDriver.tap("SELECT");
		GameDriver.tap("DOWN");
		GameDriver.tap("SELECT");
		// The challenge screen opens on level 0, so the second SELECT starts it.
		GameDriver.tap("SELECT");
		assertTrue("level 1 is open", loading());
		assertTrue(GameState.challengeMode);
		assertFalse(GameState.campaignMode);
		assertEquals(0, GameState.levelIndex);
		assertEquals("its teams", 4, GameState.slotIds[1]);
	}

	@Test
	public void campaign() throws Exception
	{
		GameDriver.tap("SELECT");
		GameDriver.tap("DOWN");
		GameDriver.tap("DOWN");
		GameDriver.tap("SELECT");
		// On the campaign screen SOFT2 also starts the shown mission.
		GameDriver.tap("SOFT2");
		assertTrue("mission 1 is open", loading());
		assertTrue(GameState.campaignMode);
		assertFalse(GameState.challengeMode);
		assertEquals(0, GameState.missionIndex);
		assertEquals("its teams", 4, GameState.slotIds[1]);
	}
}

/*
 * Starts the game through GameDriver and follows what the player meets first: the language screen
 * on a first run, the splash screens, then the title and its soft keys. Each test calls
 * GameDriver.start and reads static state, such as GameScreen.screenState and GameState, to see
 * where the game is. Later tests start where earlier ones left the game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/*
** The start: loading, the language choice on a first run, then the splash screens, the title
** screen and its keys. The tests follow one another in name order, as the start does.
*/
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest
{
	@Test
	public void firstRunChoosesLanguageThenReachesMenu() throws Exception
	{
		Game game = GameDriver.start();
		// State 16 is the language screen. UP from the first entry wraps to index 4, and two DOWNs
		// then go 4 → 0 → 1.
		assertTrue("language screen after loading", GameDriver.waitState(16, 30000));
		GameDriver.press("UP");
		assertEquals("up wraps to the last language", 4, GameState.languageIndex);
		GameDriver.press("DOWN");
		GameDriver.press("DOWN");
		assertEquals(1, GameState.languageIndex);
		GameDriver.press("SELECT");
		assertTrue("menu after the language", GameDriver.waitState(10, 30000));
		// Compares text 7 with the eighth line of res/lang/fr.txt, read straight from the
		// resources; world.empty being false shows a language was stored.
		assertEquals("French texts loaded", GameState.texts[7], readLine("fr", 7));
		assertFalse("a language is stored", game.world.empty);
	}

	@Test
	public void splashScreensLeadToTitle() throws Exception
	{
		GameDriver.start();
		assertTrue("menu loaded", GameDriver.waitState(10, 30000));
		// Screen state 20 is the splash screens, 0 the title and 1 the main menu.
		assertEquals("the menu opens on the splash screens", 20, GameScreen.screenState);
		long end = System.currentTimeMillis() + 6000;
		while(GameScreen.screenState == 20 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals("the last splash leads to the title", 0, GameScreen.screenState);
		// Another 300 ms with the state still 0 shows the title does not move on by itself.
		Thread.sleep(300);
		assertEquals("the title waits for a key", 0, GameScreen.screenState);
	}

	@Test
	public void titleSoftKeys() throws Exception
	{
		Game game = GameDriver.start();
		assertEquals(0, GameScreen.screenState);
		// Hiding and showing the game over the title must not set gamePaused.
		GameDriver.hideGame();
		GameDriver.showGame();
		assertFalse("no pause over the title", Game.gamePaused);
		GameDriver.press("SOFT1");
		assertTrue("left soft key asks to exit", exitAsked());
		GameDriver.press("SOFT1");
		assertFalse("asked again, the question goes", exitAsked());
		GameDriver.press("SOFT2");
		assertEquals("right soft key leaves the title", 1, GameScreen.screenState);
		assertFalse(game.quit);
		// Leaving the title sets splashA to null.
		assertEquals("the splashes are let go", null, GameState.splashA);
	}

	// the title's and main menu's exit question is showing
	static boolean exitAsked() throws Exception
	{
		// confirmingExit is not reachable from here, so it is read by reflection as a static
		// field.
		java.lang.reflect.Field f = GameScreen.class.getDeclaredField("confirmingExit");
		f.setAccessible(true);
		return f.getBoolean(null);
	}

	/**
	 * Skips index lines and returns the next one, reading the file as UTF-8.
	 */
	static String readLine(String lang, int index) throws Exception
	{
		java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(
			StartupTest.class.getResourceAsStream("/res/lang/" + lang + ".txt"), "UTF-8"));
		for(int i = 0; i < index; i++)
			r.readLine();
		return r.readLine();
	}
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/*
** The start: loading, the language choice on a first run, then the title screen and its keys.
*/
public class StartupTest
{
	@Test
	public void firstRunChoosesLanguageThenReachesMenu() throws Exception
	{
		Game game = GameDriver.start();
		assertTrue("language screen after loading", GameDriver.waitState(16, 30000));
		GameDriver.press("DOWN");
		assertEquals(1, GameState.languageIndex);
		GameDriver.press("SELECT");
		assertTrue("menu after the language", GameDriver.waitState(10, 30000));
		assertEquals("French texts loaded", GameState.texts[7], readLine("fr", 7));
		assertFalse("a language is stored", game.world.empty);
	}

	static String readLine(String lang, int index) throws Exception
	{
		java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(
			StartupTest.class.getResourceAsStream("/res/lang/" + lang + ".txt"), "UTF-8"));
		for(int i = 0; i < index; i++)
			r.readLine();
		return r.readLine();
	}
}

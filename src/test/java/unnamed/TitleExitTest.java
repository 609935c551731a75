package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/*
** Keys skip the three splash screens to the title, where the left soft key asks to exit and
** the right soft key confirms.
*/
public class TitleExitTest
{
	@Test
	public void skipSplashesThenExitFromTitle() throws Exception
	{
		Game game = GameDriver.start();
		assertTrue(GameDriver.waitState(16, 30000));
		GameDriver.tap("SELECT");
		assertTrue(GameDriver.waitState(10, 30000));
		assertEquals(20, GameScreen.screenState);
		// Each key skips one splash. After two the third is still up (state 20), and the third
		// press reaches the title (state 0).
		GameDriver.tap("5");
		GameDriver.tap("5");
		assertEquals("third splash", 20, GameScreen.screenState);
		GameDriver.tap("5");
		assertEquals("title", 0, GameScreen.screenState);
		GameDriver.tap("SOFT1");
		assertTrue("asks to exit", StartupTest.exitAsked());
		GameDriver.tap("SOFT2");
		assertTrue(game.quit);
		ExitTest.assertEnded(game);
	}
}

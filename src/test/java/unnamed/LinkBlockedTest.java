package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/*
** The main menu's link entry with GameLinkBrowser FALSE (src/test/resources/nolink.jad): an
** information screen instead of the link; select goes back to the menu.
*/
public class LinkBlockedTest
{
	@Test
	public void linkShowsTheInformationScreen() throws Exception
	{
		// nolink.jad only takes effect if this is the JVM's first start; otherwise the running
		// game keeps its JAD.
		Game game = GameDriver.startWith("src/test/resources/nolink.jad");
		GameDriver.toMainMenu();
		assertEquals("FALSE", Game.gameLinkBrowser);
		// Up from the first item wraps to the link entry.
		GameDriver.tap("UP");
		GameDriver.tap("SELECT");
		assertEquals(126, GameScreen.screenState);
		// Unlike with GameLinkBrowser TRUE, the game does not end.
		assertFalse(game.quit);
		GameDriver.tap("SELECT");
		assertEquals(1, GameScreen.screenState);
		assertEquals(10, game.state);
	}
}

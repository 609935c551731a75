package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/*
** Exit from the main menu: the left soft key asks, select confirms, and the MIDlet ends.
*/
public class ExitTest
{
	@Test
	public void exitAfterTheQuestion() throws Exception
	{
		Game game = GameDriver.start();
		GameDriver.toMainMenu();
		GameDriver.tap("SOFT1");
		assertTrue("asks first", StartupTest.exitAsked());
		assertFalse(game.quit);
		GameDriver.tap("SELECT");
		assertTrue(game.quit);
		assertEnded(game);
	}

	// the game loop ends and the MIDlet is destroyed (MicroEmulator then shows its launcher)
	static void assertEnded(Game game) throws Exception
	{
		long end = System.currentTimeMillis() + 5000;
		// Both conditions are met on other threads, so the test polls up to 5 s until the loop has
		// ended and this game's MIDlet is no longer the current one.
		while((game.gameThread.isAlive() || MIDletBridge.getCurrentMIDlet() == game.midlet) && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertFalse("the game loop ended", game.gameThread.isAlive());
		assertTrue("the MIDlet is destroyed", MIDletBridge.getCurrentMIDlet() != game.midlet);
	}
}

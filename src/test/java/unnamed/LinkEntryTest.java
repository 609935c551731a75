package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/*
** The main menu's link entry with game.jad (GameLinkBrowser TRUE): the phone is asked to open
** the JAD's address for the chosen language, then the game ends so that the phone can.
*/
public class LinkEntryTest
{
	@Test
	public void linkOpensTheLanguagesAddressThenQuits() throws Exception
	{
		// Filled by the listener from MicroEmulator's thread and read here; Vector's methods are
		// synchronized.
		final Vector messages = new Vector();
		// MicroEmulator's headless host reports a platformRequest as a message with the URL
		Message.addListener(new MessageListener()
		{
			public void showMessage(int level, String title, String text, Throwable t)
			{
				messages.addElement(text);
			}
		});
		Game game = GameDriver.start();
		// State 16 is reached only on a first run. This test needs the JVM's first start, or
		// waitState times out.
		assertTrue(GameDriver.waitState(16, 30000));
		// DOWN moves the language choice before toMainMenu's SELECT takes it; the address checked
		// below is the French one.
		GameDriver.tap("DOWN");
		GameDriver.toMainMenu();
		assertEquals("TRUE", Game.gameLinkBrowser);
		assertEquals("the JAD's French address", "http://localhost/fr", Game.gameUrlFr);
		GameDriver.tap("UP");
		GameDriver.tap("SELECT");
		ExitTest.assertEnded(game);
		long end = System.currentTimeMillis() + 3000;
		// The message can come after the game has ended, so it is awaited for up to 3 s.
		while(messages.size() == 0 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals(1, messages.size());
		// The message text ends with a space, then the URL.
		assertTrue((String)messages.elementAt(0), ((String)messages.elementAt(0)).endsWith(" http://localhost/fr"));
	}
}

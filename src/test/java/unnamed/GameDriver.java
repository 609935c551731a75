package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/*
** Test helper: starts the MIDlet in MicroEmulator (headless, with the project's JAD and device
** file) and presses the phone's keys through the device, as a player does.
*/
public final class GameDriver
{
	/**
	 * The one game for the whole JVM. It is set once startWith finds the canvas and is never
	 * reset, so every test class shares one running MIDlet, and the JAD of the first start stays
	 * in effect.
	 */
	public static Game game;

	//
	// starts the MIDlet once per JVM and returns its canvas
	//
	public static Game start() throws Exception
	{
		return startWith("game.jad");
	}

	//
	// the device's button with the given name (UP, DOWN, LEFT, RIGHT, SELECT, SOFT1, SOFT2, 0-9,
	// ASTERISK, POUND)
	//
	public static J2SEButton button(String name)
	{
		Device device = DeviceFactory.getDevice();
		// Linear search by name over the device's buttons. The first button with a matching name
		// wins.
		for(Enumeration e = device.getButtons().elements(); e.hasMoreElements();)
		{
			J2SEButton b = (J2SEButton)e.nextElement();
			if(b.getName().equals(name))
				return b;
		}
		// The name is not a button of device/gamekeys.xml; the message is the name that was asked
		// for.
		throw new IllegalArgumentException(name);
	}

	/**
	 * Down and up are separate calls, so that a test can keep a key down across several frames;
	 * '\0' goes with the press as its character.
	 */
	public static void down(String name)
	{
		((J2SEInputMethod)DeviceFactory.getDevice().getInputMethod()).buttonPressed(button(name), '\0');
	}

	public static void up(String name)
	{
		((J2SEInputMethod)DeviceFactory.getDevice().getInputMethod()).buttonReleased(button(name), '\0');
	}

	//
	// a short press, then a pause so that the game's loop sees it
	//
	public static void press(String name) throws Exception
	{
		down(name);
		// 60 ms down and 140 ms after, so one press takes about 200 ms in all.
		Thread.sleep(60);
		up(name);
		Thread.sleep(140);
	}

	//
	// holds a key for the given time
	//
	public static void hold(String name, long millis) throws Exception
	{
		down(name);
		Thread.sleep(millis);
		up(name);
		Thread.sleep(100);
	}

	//
	// waits until Game.state has the value, false on time-out
	//
	public static boolean waitState(int state, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		// Polls every 20 ms from the test's thread, so a state the game passes through in less
		// time than that can be missed.
		while(game.state != state)
		{
			if(System.currentTimeMillis() > end)
				return false;
			Thread.sleep(20);
		}
		return true;
	}

	//
	// a quick press for the menus, which act when a key goes down: returns once the game has
	// handled it (Display.callSerially runs after the key events before it), and a frame later
	//
	public static void tap(String name) throws Exception
	{
		down(name);
		up(name);
		final boolean[] done = new boolean[1];
		// The runnable is queued behind the two key events, so its run means both have been
		// handled.
		Display.getDisplay(game.midlet).callSerially(new Runnable()
		{
			public void run()
			{
				// The array is both the flag and the monitor. The waiter checks the flag before
				// each wait, so a notify that comes first is not lost.
				synchronized(done)
				{
					done[0] = true;
					done.notifyAll();
				}
			}
		});
		synchronized(done)
		{
			long end = System.currentTimeMillis() + 5000;
			// After 5 s it goes on without an error; a stuck game then shows in the test's next
			// check.
			while(!done[0] && System.currentTimeMillis() < end)
				done.wait(100);
		}
		Thread.sleep(40);
	}

	//
	// as start(), with another JAD file (path from the project's folder) in place of game.jad
	//
	public static Game startWith(String jad) throws Exception
	{
		// Only the first call starts the emulator. Later calls return the running game whatever
		// their JAD.
		if(game == null)
		{
			Headless.main(new String[] {"--usesystemclassloader", "--device", "device/gamekeys.xml",
				"--propertiesjad", jad, "Worms2007.Worms2007_2"});
			long end = System.currentTimeMillis() + 20000;
			while(game == null && System.currentTimeMillis() < end)
			{
				Thread.sleep(50);
				// The canvas is taken once the MIDlet has one as its current displayable; until
				// then the loop keeps polling.
				if(MIDletBridge.getCurrentMIDlet() != null)
					game = (Game)Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
			}
		}
		// Still null if no MIDlet showed a screen within 20 s.
		return game;
	}

	//
	// from any point of the start (loading, language screen, splashes, title) on to the main
	// menu (GameScreen.screenState 1), with SELECT as a player does; on a first run the language
	// screen's current choice is taken
	//
	public static void toMainMenu() throws Exception
	{
		long end = System.currentTimeMillis() + 30000;
		while(game.state != 10 || GameScreen.screenState != 1)
		{
			if(System.currentTimeMillis() > end)
				throw new IllegalStateException("no main menu: state " + game.state + ", screen " + GameScreen.screenState);
			// && binds before ||: SELECT in state 16 on any screen, or in state 10 on screens 20
			// and 0. Any other state just waits for the game to move on.
			if(game.state == 16 || game.state == 10 && (GameScreen.screenState == 20 || GameScreen.screenState == 0))
				tap("SELECT");
			else
				Thread.sleep(20);
		}
	}

	//
	// the phone puts another screen over the game (the canvas gets hideNotify), as on a call
	//
	public static void hideGame() throws Exception
	{
		Display display = Display.getDisplay(game.midlet);
		// An empty Form, only to take the display from the canvas.
		display.setCurrent(new javax.microedition.lcdui.Form(""));
		long end = System.currentTimeMillis() + 5000;
		while(display.getCurrent() == game && System.currentTimeMillis() < end)
			Thread.sleep(20);
		// The extra 100 ms gives the game's loop time to act on the change.
		Thread.sleep(100);
	}

	//
	// the phone gives the screen back to the game (showNotify)
	//
	public static void showGame() throws Exception
	{
		Display display = Display.getDisplay(game.midlet);
		display.setCurrent(game);
		long end = System.currentTimeMillis() + 5000;
		while(display.getCurrent() != game && System.currentTimeMillis() < end)
			Thread.sleep(20);
		Thread.sleep(100);
	}
}

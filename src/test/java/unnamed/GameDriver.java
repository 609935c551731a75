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
	public static Game game;

	//
	// starts the MIDlet once per JVM and returns its canvas
	//
	public static Game start() throws Exception
	{
		if(game == null)
		{
			Headless.main(new String[] {"--usesystemclassloader", "--device", "device/gamekeys.xml",
				"--propertiesjad", "game.jad", "Worms2007.Worms2007_2"});
			long end = System.currentTimeMillis() + 20000;
			while(game == null && System.currentTimeMillis() < end)
			{
				Thread.sleep(50);
				if(MIDletBridge.getCurrentMIDlet() != null)
					game = (Game)Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
			}
		}
		return game;
	}

	//
	// the device's button with the given name (UP, DOWN, LEFT, RIGHT, SELECT, SOFT1, SOFT2, 0-9,
	// ASTERISK, POUND)
	//
	public static J2SEButton button(String name)
	{
		Device device = DeviceFactory.getDevice();
		for(Enumeration e = device.getButtons().elements(); e.hasMoreElements();)
		{
			J2SEButton b = (J2SEButton)e.nextElement();
			if(b.getName().equals(name))
				return b;
		}
		throw new IllegalArgumentException(name);
	}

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
		while(game.state != state)
		{
			if(System.currentTimeMillis() > end)
				return false;
			Thread.sleep(20);
		}
		return true;
	}
}

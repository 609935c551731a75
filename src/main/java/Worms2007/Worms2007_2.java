/*
 * MIDlet entry point. The constructor builds the Game canvas, shows it and runs initGame. startApp
 * starts the game thread only on its first call and then lets the canvas draw. destroyApp drops
 * the game and tells the platform the MIDlet has ended.
 */
package Worms2007;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Game;

public class Worms2007_2 extends MIDlet
{

     private Game game;
    private static byte started = 0;
    
    public Worms2007_2()
    {
        
        game = new Game(this);
        Display.getDisplay(this).setCurrent(game);
        Display.getDisplay(this).numColors();
        game.initGame();
        
        
    }

    public final void startApp()
    {
        if(started == 0)
        {
            game.startThread();
            started = 1;
        }
        game.visible = true;
    }

    public final void pauseApp()
    {
    }

    public final void destroyApp(boolean unconditional)
    {
        game = null;
        System.gc();
        notifyDestroyed();
    }
	
}

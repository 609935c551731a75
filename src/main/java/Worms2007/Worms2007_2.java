package Worms2007;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Game;

public class Worms2007_2 extends MIDlet
{

     private Game canvas;
    private static byte started = 0;
    
    public Worms2007_2()
    {
        
        canvas = new Game(this);
        Display.getDisplay(this).setCurrent(canvas);
        Display.getDisplay(this).numColors();
        canvas.initGame();
        
        
    }

    public final void startApp()
    {
        // The static flag makes sure the game thread starts only once, even when startApp runs
        // again after a pause.
        if(started == 0)
        {
            canvas.startThread();
            started = 1;
        }
        canvas.visible = true;
    }

    public final void pauseApp()
    {
    }

    public final void destroyApp(boolean unconditional)
    {
        canvas = null;
        System.gc();
        notifyDestroyed();
    }
	
}

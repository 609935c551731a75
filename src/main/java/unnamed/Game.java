/*
 * Runs the whole game on one canvas and one thread. run() loops while its thread is still
 * gameThread, and each frame it calls updateState() through limitFrameRate(), repaints the 176 by
 * 204 area and waits for paint() to finish. The byte state selects a phase, such as loading, menu,
 * battle loading, battle or language choice. updateState, paint, keyPressed and keyReleased each
 * switch on that state and hand the work to the ProgressBar, GameScreen or BattleScreen. Setup
 * must run in order: the constructor reads the application properties, then initGame runs, then
 * startThread. pauseGame and resumeGame keep a pause clock so that game timers skip the paused
 * time.
 */
package unnamed;

import Worms2007.Worms2007_2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class Game extends Canvas
    implements Runnable
{

    public Worms2007_2 midlet;
    public GameState world;
  public GameScreen menuScreen;
    public BattleScreen battleScreen;
	
    /**
     * Volatile so that run() on the game thread sees a value set by startThread. run() loops only
     * while this field names its own thread.
     */
    public volatile Thread gameThread;
    /**
     * paint draws nothing until startApp sets this.
     */
    public boolean visible;
    /**
     * Checked at the end of each frame in run(). When it is set, the loop calls quitGame() and
     * returns.
     */
    public boolean quit;
    /**
     * Current phase. updateState handles 0, 1, 2 and 9 to 15, and paint also handles 16; any other
     * value does nothing in these switches.
     */
    public byte state;      
    /**
     * Length in ms of the last frame, measured from frameStart to after the paint, sleep included.
     * The battle time step is built from it.
     */
    public long frameTime;  
    /**
     * Holds the time the pause began, and after resumeGame it holds the pause length.
     */
    public long pauseStart;  
    /**
     * Free heap measured before any game object is made.
     */
    public long freeMemoryAtStart;  

    private long frameStart;
    /**
     * fpsCount counts frames and fpsAccum sums their ms. Both restart once the sum passes one
     * second.
     */
    private int fpsCount = 0;
    private int fpsAccum = 0;
    private long frameEnd;
   
    /**
     * Static and shared with the screens. pauseGame sets it and resumeGame clears it.
     */
    public static boolean gamePaused;
    public static boolean resumed;
    // The battle pause menu shows its confirm page; false whenever a pause starts or ends
    public static boolean confirmingQuit;
 
    public static String gameSelect;       
    public static String gameLinkBrowser;  
    public static String gameUrlEn;
    public static String gameUrlFr;
    public static String gameUrlIt;
    public static String gameUrlDe;
    public static String gameUrlEs;
	   
    /**
     * Set in state 11 and cleared when state 9 moves on to the menu.
     */
    public static boolean loadingDone;           
    private ProgressBar progressBar;

    /**
     * Stays empty until the constructor reads the MIDlet-Version property.
     */
    public static String version = "";

    public Game(Worms2007_2 midlet)
    {
        // Full-screen mode is set first so the canvas covers the whole display before anything is
        // drawn.
        setFullScreenMode(true);
        freeMemoryAtStart = Runtime.getRuntime().freeMemory();
        this.midlet = midlet;
        visible = false;
        quit = false;
        
        world = null;
        menuScreen = null;
        progressBar = null;
        pauseStart = 0L;
        gamePaused = false;
        loadingDone = false;
        Display.getDisplay(midlet);
		
        // Any failure while reading or decoding the properties, such as a backslash-u escape with
        // fewer than four hex digits, ends the MIDlet through quitGame(). world is still null at
        // that point, so quitGame's close call fails and the failure is ignored.
        try
        {
            version = midlet.getAppProperty("MIDlet-Version");
            gameSelect = midlet.getAppProperty("GameSelect");
            gameLinkBrowser = midlet.getAppProperty("GameLinkBrowser");
            gameLinkBrowser = decodeUnicodeEscapes(gameLinkBrowser);
            decodeUnicodeEscapes(midlet.getAppProperty("GameLinkName-en"));
            decodeUnicodeEscapes(midlet.getAppProperty("GameLinkName-fr"));
            decodeUnicodeEscapes(midlet.getAppProperty("GameLinkName-it"));
            decodeUnicodeEscapes(midlet.getAppProperty("GameLinkName-de"));
            decodeUnicodeEscapes(midlet.getAppProperty("GameLinkName-es"));
            gameUrlEn = midlet.getAppProperty("GameUrl-en");
            gameUrlEn = decodeUnicodeEscapes(gameUrlEn);
            gameUrlFr = midlet.getAppProperty("GameUrl-fr");
            gameUrlFr = decodeUnicodeEscapes(gameUrlFr);
            gameUrlIt = midlet.getAppProperty("GameUrl-it");
            gameUrlIt = decodeUnicodeEscapes(gameUrlIt);
            gameUrlDe = midlet.getAppProperty("GameUrl-de");
            gameUrlDe = decodeUnicodeEscapes(gameUrlDe);
            gameUrlEs = midlet.getAppProperty("GameUrl-es");
            gameUrlEs = decodeUnicodeEscapes(gameUrlEs);
            
        }
        catch(Exception e)
        {
            quitGame();
        }
    }
	
    /**
     * Replaces each backslash-u escape and its four hex digits with the character they encode, and
     * copies the text between escapes as it is. A null input gives an empty string. For A, then
     * backslash-u0042, then C, the escape is found at index 1: A is copied, 0042 becomes B, and
     * the text from index 7 adds C, which gives ABC.
     */
    public static final String decodeUnicodeEscapes(String in)
    {
        StringBuffer unescaped = new StringBuffer();
        unescaped.setLength(0);
        if(in != null)
        {
            // -2 means no escape has been found yet. If it is still -2 after the loop, the input
            // is copied unchanged.
            int lastEscape = -2;
            for(int escape = in.indexOf("\\u"); escape < in.length() && escape >= 0; escape = in.indexOf("\\u", escape + 1))
            {
                // Copies the text from the end of the previous escape, lastEscape + 6, or from 0
                // for the first escape. An escape at index 0 has nothing before it.
                if(escape > 0)
                    unescaped.append(in.substring(lastEscape >= 0 ? lastEscape + 6 : 0, escape));
                unescaped.append(decodeHexChar(in.substring(escape + 2, escape + 6)));
                lastEscape = escape;
            }
            if(lastEscape >= 0)
            {
                unescaped.append(in.substring(lastEscape + 6));
            } else
            if(lastEscape == -2)
            {
                unescaped.append(in);
            }
        }
        return unescaped.toString();
    }

    // Turns four hex digits into the character they encode
    public static final String decodeHexChar(String hex)
    {
        // trim allows spaces around the digits. A non-hex digit throws NumberFormatException to
        // the caller.
        int code = Integer.parseInt(hex.trim(), 16);
        return String.valueOf((char)code);
    }

    /**
     * Builds the objects in order: the progress bar, the world with its record store name, the
     * level map attached to the world, the battle screen with its fonts, and then the menu screen.
     * It must run before startThread, because run() uses world from the first frame.
     */
    public final void initGame()
    {
        
        progressBar = new ProgressBar(this);
        world = new GameState(this, "rpWoRmS2007RMS_067");
        world.level = new TileMap(this, world);
		
        battleScreen = new BattleScreen(this, world);
        battleScreen.loadFonts();
        // For one GameSelect value the menu screen is built while languageIndex is 1.
        // languageIndex is set back to 0 right after.
        if(gameSelect.equals("gmgwo"))
            world.languageIndex = 1;
        menuScreen = new GameScreen(this, world);
        world.languageIndex = 0;
        // State 0 makes the first frame start loading.
        state = 0;
    }

    public final void run()
    {
        // startThread replaces gameThread, so any older loop ends at its next check.
        while(Thread.currentThread() == gameThread) 
        {
            frameStart = System.currentTimeMillis();
            limitFrameRate();
            if(world.soundCount() > 4)
                world.updateSound();
            // repaint queues the 176 by 204 area, and serviceRepaints blocks until paint() has
            // run, so the update and the drawing of one frame never overlap.
            repaint(0, 0, 176, 204);
            serviceRepaints();
            frameEnd = System.currentTimeMillis();
            frameTime = frameEnd - frameStart;
            fpsAccum += frameTime;
            fpsCount++;
            // With 35 ms frames the sum passes 1000 after 29 frames, at 1015 ms, and the 15 ms
            // over carries into the next second.
            if (fpsAccum > 1000) {
                fpsAccum -= 1000;
                fpsCount = 0;
            }
            if(quit)
            {
                quitGame();
                return;
            }
        }
    }

    /**
     * Closes the world and ignores any failure, lets the menu screen run collectGarbage, then
     * calls destroyApp(false). That drops the game reference and calls notifyDestroyed.
     */
    public final void quitGame()
    {
        try
        {
            world.close();
        }
        catch(Exception exception) { }
        if(menuScreen != null)
            menuScreen.collectGarbage();
        midlet.destroyApp(false);
    }

    // Leaves the game after the link request; per MIDP 2 many phones open the link only once the
    // MIDlet exits, so the run loop calls quitGame() after this frame.
    public final void goBack()
    {
        quit = true;
    }

    /**
     * The state update runs first, so its cost counts against the 35 ms budget measured from
     * frameStart.
     */
    public final void limitFrameRate()
    {
        updateState();
        try
        {
            // Aims at 35 ms per frame: an update that took 20 ms sleeps 15 ms, so every frame,
            // and with it frameTime, lasts 35 ms or more.
            long spent = System.currentTimeMillis() - frameStart;
            if (spent < 35L)
                Thread.sleep(35L - spent);
            else
                Thread.yield();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Runs two collections and then sleeps 500 ms on the calling thread. resumeGame calls it after
     * the clocks have been moved, so this sleep does not count as paused time.
     */
    public final void gcAndPause()
    {
        try
        {
            System.gc();
            System.gc();
            Thread.sleep(500L);
        }
        catch(Exception exception) { }
    }

   /**
    * Synchronized so that two calls cannot interleave. Each call starts a new thread, and the old
    * loop stops at its next check.
    */
   public final synchronized void startThread()
    {
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * The canvas calls this when it leaves the screen, so hiding it pauses the game.
     */
    public final void hideNotify()
    {
        pauseGame();
    }

    public final void pauseGame()
    {
        world.stopSound();
        if(state == 1)
            System.out.println("STATE_LOADING_UPDATE");
       
        if(state == 13) 
            world.mode = 0;
        // A pause during battle loading drops back to state 11. On the next update state 11 resets
        // the level and battle screen again and starts loading from the beginning.
        if(state == 12)
        {
            state = 11;
            System.out.println("PAUSE GAME AND RECREATING LEVEL");
            world.level.reset();
            battleScreen.reset();
        }
        // A pause starts only once. While a pause is already running, or while the menu screen
        // state is 20 or 0, pauseStart keeps its value.
        if(!gamePaused && GameScreen.screenState != 20 && GameScreen.screenState != 0)
        {
            gamePaused = true;           
            System.out.println((new StringBuffer()).append("m_bGamePaused: ").append(gamePaused).toString());
            resumed = false;
            confirmingQuit = false;
            pauseStart = System.currentTimeMillis();
        }
    }

    public final void resumeGame()
    {
        if(gamePaused)
        {
            gamePaused = false;
            // pauseStart is reused to hold the pause length, e.g. paused at 10000 ms and resumed
            // at 13000 ms adds 3000 to totalPausedTime and moves GameState.startTime, the base of
            // the actors' clocks, on by 3000, so fuses and other timed lives do not run on.
            pauseStart = System.currentTimeMillis() - pauseStart;
            world.totalPausedTime += pauseStart;
            GameState.startTime += pauseStart;
            resumed = false;
            confirmingQuit = false;
            gcAndPause();
        }
    }

    /**
     * Advances the phase once per frame. It is called only from limitFrameRate on the game thread.
     */
    private void updateState()
    {
        switch(state)
        {
        case 0: // '\0'
            // The progress bar duration depends on world.empty: 45 when it is false. Otherwise it
            // is 126, and only in that case do world.start() and restoreSave run, with
            // restoreSave's result stored in recordsRead.
            if(!world.empty)
            {
                progressBar.setDuration(45);
            } else
            {
                progressBar.setDuration(126);
                world.start();
                world.recordsRead = world.restoreSave();
            }
            state = 1;
            break;

        // No branch in this method leaves state 1. Each frame it loads another part, ticks the bar
        // and repaints.
        case 1: // '\001'
            world.stopSound();
            world.load();
            progressBar.tick();
            repaint(0, 0, 176, 204);
            break;

        case 2: // '\002'
            state = 9;
            break;

        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
        case 7: // '\007'
        case 8: // '\b'
        default:
            break;
			
        // A one-frame step into the menu that clears loadingDone. States 2 and 14 both lead here.
        case 9: // '\t'
            state = 10;
            loadingDone = false;
            break;

        case 14: // '\016'
            state = 9;
            break;

        case 10: // '\n'
            // Music resumes only under the same condition that pauseGame uses to start a pause.
            if(!gamePaused && GameScreen.screenState != 20 && GameScreen.screenState != 0)
            {
                if(world.resumeMusic() > 4)
                    world.updateSound();
            }
            break;

        case 15: // '\017'
            // Resets the menu screen, then shows it in state 10.
            menuScreen.reset();
            state = 10;
            break;

        // Sets up battle loading. The bar duration is 41 when world.generatedTerrain is true and
        // 13 otherwise. The level and battle screen are reset before state 12 starts loading.
        case 11: // '\013'
            loadingDone = true;
            if(loadingDone)
            {
                if(world.generatedTerrain)
                    progressBar.setDuration(41);
                else
                    progressBar.setDuration(13);
                world.level.reset();
                battleScreen.reset();
                state = 12;
            }
            break;

        case 12: // '\f'
            // Stays in 12, ticking the progress bar, until loadBattle reports done.
            if(!battleScreen.loadBattle())
            {
                progressBar.tick();
            } else
            {
        
                state = 13;
            }
            break;

        case 13: // '\r'
            // While the game is paused, neither the AI nor held keys act, but the time step is
            // still recomputed.
            if(GameState.sides[BattleScreen.currentSideIndex].computerControlled)
            {
                if(!gamePaused)
                    battleScreen.updateAi();
            } else
            if(!gamePaused)
                battleScreen.processHeldKey();
            // The time step is the last frame time in seconds as fixed point, e.g. 35 ms gives 0.035.
            battleScreen.timeStep = FixedMath.fromInt((int)frameTime);
            battleScreen.timeStep = FixedMath.divide(battleScreen.timeStep, FixedMath.fromInt(1000));
            break;
    
        }
    }

    public final void paint(Graphics graphics)
    {
        // Draws only after startApp has set visible. State 11 and unlisted states leave the screen
        // as it was.
        if(visible)
        {
            switch(state)
            {
            case 1: // '\001'
                progressBar.drawProgress(graphics);
                break;
				
            case 10: // '\n'
                menuScreen.render(graphics);
                break;
				
            case 11: // '\013'
                break;
				
            case 12: // '\f'
                progressBar.drawProgress(graphics);
                break;
			
            case 13 : // '\r'
                battleScreen.paintFrame(graphics);
				break;
			
            case 16:
				
			// Vertical gradient from the first colour to the second over 204 rows; the fill starts
			// at row-1, so rows -1 to 203 get painted.
			int startColor[] = { 253, 92 , 30 };
			int endColor[] = { 227, 183, 101 };

			for(int row=0;row<=204;row++) {
			   int color[] = ProgressBar.interpolateColor( startColor, endColor, 204, row );
			   graphics.setColor( color[0], color[1], color[2] );
			   graphics.fillRect( 0, row-1, 176, 1 );
			}
			// Centred on the 176-pixel width: x is 88 minus half the width, so a 100-pixel-wide
			// logo goes at x 38.
			graphics.drawImage(GameState.logoImage,(176>>1) - (GameState.logoImage.getWidth() >> 1) ,20,0);
			String text1 = "ENGLISH";
			// The entry that matches GameState.languageIndex is wrapped in arrows. The rows are 20
			// pixels apart, from y 70 to 150.
			if (GameState.languageIndex == 0) text1 = ">> ENGLISH <<";
			GameState.font.drawText(graphics,text1,(176>>1) - ((GameState.font.measureText(text1) >> 1)),70);
			String text2 = "FRANÇAIS";
			if (GameState.languageIndex == 1) text2 = ">> FRANÇAIS <<";
			GameState.font.drawText(graphics,text2,(176>>1) - ((GameState.font.measureText(text2) >> 1)),90);
			String text3 = "ITALIANO";
			if (GameState.languageIndex == 2) text3 = ">> ITALIANO <<";
			GameState.font.drawText(graphics,text3,(176>>1) - ((GameState.font.measureText(text3) >> 1)),110);
			String text4 = "DEUTSCH";
			if (GameState.languageIndex == 3) text4 = ">> DEUTSCH <<";
			GameState.font.drawText(graphics,text4,(176>>1) - ((GameState.font.measureText(text4) >> 1)),130);
			String text5 = "ESPAÑOL";
			if (GameState.languageIndex == 4) text5 = ">> ESPAÑOL <<";
			GameState.font.drawText(graphics,text5,(176>>1) - ((GameState.font.measureText(text5) >> 1)),150);
			world.drawLanguageSoftKey(graphics);
			break;
			
            default:
                break;	
            }			
        }
    }

    public final void keyPressed(int keyCode)
    {
        // Negative key codes are made positive so that the comparisons below match either sign.
        if(keyCode < 0)
            keyCode = -keyCode;
        switch(state)
        {
        case 10: // '\n'
            menuScreen.handleKey(keyCode);
            break;

        case 11: // '\013'
            break;

        case 13: // '\r'
            battleScreen.keyPressed(keyCode);
            break;

        case 16: // '\020'
		// Up moves the selection back and wraps from 0 to 4. Down moves it forward and wraps from
		// 4 to 0, across the five languages.
		if ((keyCode == Canvas.KEY_NUM2)||(keyCode == Canvas.UP)) {
			GameState.languageIndex--;
			if (GameState.languageIndex < 0) {
				GameState.languageIndex = 4 ;
			}
		}
		if ((keyCode == Canvas.KEY_NUM8)||(keyCode == Canvas.DOWN)) {
			GameState.languageIndex++;
			if (GameState.languageIndex > 4) {
				GameState.languageIndex = 0 ;
			}
		}
		// Confirming saves and reloads the language, then state 0 restarts loading.
		if ((keyCode == Canvas.KEY_NUM5)||(keyCode == 22)||(keyCode == 20)) {
			GameState.saveLanguage();
			GameState.reloadLanguage();
			state = 0;
		}
            break;

        case 0: // '\0'
        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
        case 7: // '\007'
        case 8: // '\b'
        case 9: // '\t'
        case 12: // '\f'
        case 14: // '\016'
        case 15: // '\017'
        default:
            break;
        }
    }

    public final void keyReleased(int keyCode)
    {
        if(keyCode < 0)
            keyCode = -keyCode;
        // Only the battle reacts to a released key, by stopping the walk for that key.
        switch(state)
        {
        case 13: // '\r'
            battleScreen.stopWalking(keyCode);
            break;

        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
        case 14: // '\016'
        default:
            break;
       
        case 0: // '\0'
        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
        case 7: // '\007'
        case 8: // '\b'
        case 9: // '\t'
            break;
        }
    }
}

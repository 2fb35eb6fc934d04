/*
 * The program's entry point: it takes the display, creates the single GameView canvas (whose
 * constructor starts the game thread), shows it on start, pauses it on pauseApp and holds the
 * shared static state.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CGame extends MIDlet
{
    public static Display display;
    public static GameView gameView;
    public static CGame instance;
    public static boolean soundEnabled = true;
    public static Controls controls;
    public static Player player;
    public static boolean active = true;

    public CGame()
    {
	display = Display.getDisplay(this);
	instance = this;
	gameView = new GameView();
    }

    public static void exit()
    {
	// Controls are shut down only when bit 0 of the flags read from /id.ent is set and a Controls
	// object exists.
	if((Controls.flags & 0x1) != 0 && controls != null)
	    controls.shutdown();
	instance.notifyDestroyed();
    }
    
    public void startApp()
    {
	display.setCurrent(gameView);
    }
    
    public void pauseApp()
    {
	gameView.pauseGame();	
    }
    
    protected void destroyApp(boolean unconditional)
    {
    }
}

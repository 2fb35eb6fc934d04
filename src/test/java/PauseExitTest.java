/*
 * Drives a started game through a pause, a show and a hide, checking the paused flag, the sound
 * flag and the music player's state after each step. It then presses key '0' under a security
 * manager that records the exit status and throws, so the JVM keeps running. Last, it checks that
 * the game is inactive and that exit takes the player off the bridge's list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.Permission;

import javax.microedition.media.Player;

import org.junit.Test;

/* Pause, resume and exit; the game ends here, so it has a MicroEmulator of its own */
public class PauseExitTest
{
    /**
     * Stays -1 until checkExit records a status.
     */
    static int exitStatus = -1;

    @Test
    public void pauseStopsTheMusicResumeStartsItAndKeyZeroEndsTheGame()
    {
	Engine.start();
	CGame.instance.pauseApp();
	assertTrue(DataReader.paused);
	assertFalse(CGame.soundEnabled);
	assertEquals(Player.PREFETCHED, GameTest.media().getState());
	CGame.gameView.showNotify();
	assertFalse(DataReader.paused);
	assertTrue(CGame.soundEnabled);
	assertEquals(Player.STARTED, GameTest.media().getState());
	CGame.gameView.hideNotify();
	assertEquals(Player.PREFETCHED, GameTest.media().getState());
	CGame.gameView.showNotify();

	// Kept so that after exit the test can look for this same player in the bridge's list.
	Player media = GameTest.media();
	System.setSecurityManager(new SecurityManager()
	{
	    // Left empty so every other permission is granted and only exit is caught.
	    public void checkPermission(Permission p)
	    {
	    }

	    public void checkExit(int status)
	    {
		exitStatus = status;
		throw new SecurityException();
	    }
	});
	try
	{
	    Engine.key('0', 1);
	    assertEquals(0, exitStatus);
	    assertFalse(CGame.active);
	    CGame.exit();
	    assertFalse(((java.util.List)Engine.get(org.microemu.MIDletBridge.class, null, "players")).contains(media));
	}
	finally
	{
	    // Runs even when an assertion fails, so later tests don't run under this manager.
	    System.setSecurityManager(null);
	}
    }
}

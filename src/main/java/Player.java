/*
 * Plays track N from /N.mid: the previous player is closed first, and the new one is looped
 * loopCount times at Controls.level volume and starts only while sound is on.
 */
import javax.microedition.media.Manager;

/* The game's music: track N is the MIDI file /N.mid */
public final class Player
{
    public static int loopCount = 1;

    public void play(int track)
    {
	if(CGame.controls != null)
	    CGame.controls.shutdown();
	CGame.controls = null;
	try
	{
	    javax.microedition.media.Player media = Manager.createPlayer(DataReader.openStream("/" + track + ".mid"), "audio/midi");
	    media.addPlayerListener(CGame.gameView);
	    media.realize();
	    media.setLoopCount(loopCount);
	    CGame.controls = new Controls(media);
	    CGame.controls.setLevel(Controls.level);
	    if(CGame.soundEnabled)
		media.start();
	}
	catch(Exception e)
	{
	}
    }
}

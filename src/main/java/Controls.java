import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/* The controls of the music playing */
public final class Controls
{
    public static int flags;
    public static int variant;
    public static int level = 100;
    private Player media;

    public Controls(Player media)
    {
	this.media = media;
    }

    public void setLevel(int level)
    {
	VolumeControl volume = (VolumeControl)media.getControl("VolumeControl");
	if(volume != null)
	    volume.setLevel(level);
    }

    /* Stops the music while the sound is off and starts it again when it is on */
    public void refresh(int mode)
    {
	try
	{
	    if(CGame.soundEnabled)
		media.start();
	    else
		media.stop();
	}
	catch(Exception e)
	{
	}
    }

    public void shutdown()
    {
	media.close();
    }
}

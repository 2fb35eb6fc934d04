/*
 * Starts the game on a resizable 200 by 150 device and checks that the left key sets slot 21, then
 * slot 22 once orientation 1 and map 0 are loaded, and that map 7 fails to load.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/* A device whose canvas no entry of id.ent fits */
public class DeviceTest
{
    @Test
    public void theDevicesKeysAreTakenAndRemappedByOrientation()
    {
	Engine.start("--resizableDevice", "200", "150");
	assertFalse(CGame.gameView.checkIdent(false));
	int left = CGame.gameView.getKeyCode(Canvas.LEFT);
	CGame.gameView.keyPressed(left);
	assertEquals(1, GameView.slotFlags[21]);
	GameView.resetSlots(false);
	DataReader.orientation = 1;
	assertTrue(GameView.loadMap(0));
	CGame.gameView.keyPressed(left);
	assertEquals(1, GameView.slotFlags[22]);
	assertFalse(GameView.loadMap(7));
    }
}

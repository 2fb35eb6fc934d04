/*
 * Runs the shipped game in the emulator once for the whole class. Each test restarts it with
 * Engine.restart, drives it with keys and frames from the test thread, and checks pixels of the
 * shown layer and script objects' fields read by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/* One test a job, through the shipped game as the MIDlet runs it */
public class GameTest
{
    /**
     * Colours the shipped level draws for its walls, its grass and its back colour.
     */
    static final int WALL = 0x9090a0, GRASS = 0x30a030, BACK = 0x283c28;

    @BeforeClass
    public static void startTheMidlet()
    {
	Engine.start();
    }

    @Test
    public void startFindsTheKeysShowsTheLoadingBarAndRunsScriptZero()
    {
	assertEquals(1, Controls.flags);
	assertEquals(100, DataReader.progress);
	assertEquals("1 SAVE  3 LOAD  0 EXIT", DataReader.textAt(0));
	assertTrue(GameView.frameNumber > 0);
    }

    @Test
    public void levelLoadShowsBackgroundMapBorderAndOverlay()
    {
	Engine.restart();
	PixelBuffer p = Engine.picture();
	assertEquals(0xffd020, Engine.pixel(p, 0, 0));
	assertEquals(WALL, Engine.pixel(p, 40, 4));
	assertEquals(GRASS, Engine.pixel(p, 40, 40));
	assertEquals(BACK, Engine.pixel(p, 200, 170));
	// The shipped map has 720 cells.
	assertEquals(30 * 24, DataReader.walkLength);
    }

    @Test
    public void theCharacterAnimates()
    {
	Engine.restart();
	Set colours = new HashSet();
	for(int i = 0; i < 12; i++)
	{
	    Engine.frames(1);
	    colours.add(new Integer(Engine.pixel(Engine.picture(), 71, 62)));
	}
	// The character's pixel shows three colours over twelve frames.
	assertEquals(3, colours.size());
    }

    @Test
    public void directionKeysMoveTheCharacterUntilReleased()
    {
	Engine.restart();
	assertEquals(72, Engine.obj(0, "worldX"));
	// In this start's orientation UP moves along worldX and LEFT along worldY; a key held 3 frames
	// plus the frame after release moves the character 16.
	Engine.key(Engine.UP, 3);
	assertEquals(88, Engine.obj(0, "worldX"));
	Engine.frames(5);
	// Nothing moves once the key is up.
	assertEquals(88, Engine.obj(0, "worldX"));
	Engine.key(Engine.LEFT, 2);
	assertEquals(60, Engine.obj(0, "worldY"));
    }

    @Test
    public void wallsStopTheCharacterAndTheViewScrollsToTheMapsEdge()
    {
	Engine.restart();
	Engine.key(Engine.DOWN, 20);
	assertEquals(24, Engine.obj(0, "worldX"));
	Engine.key(Engine.RIGHT, 40);
	// Part way, the view has scrolled but not yet reached 220, where it stops once the character
	// reaches the map's far edge.
	assertTrue(DataReader.viewY > 0 && DataReader.viewY < 220);
	Engine.key(Engine.RIGHT, 100);
	assertEquals(356, Engine.obj(0, "worldY"));
	assertEquals(220, DataReader.viewY);
	assertEquals(WALL, Engine.pixel(Engine.picture(), 40, 152));
    }

    @Test
    public void theTextLineAndItsBoxAreOnScreen()
    {
	Engine.restart();
	PixelBuffer p = Engine.picture();
	assertEquals(0xffffff, Engine.pixel(p, 2, 164));
	assertEquals(0xffffff, Engine.pixel(p, 92, 173));
	assertEquals(0xffff60, Engine.pixel(p, 5, 166));
	assertEquals(BACK, Engine.pixel(p, 4, 166));
	Engine.run(35, 0x40, 6, 0xb0, 4,			// at 400, 300, out of the view
		   33, 0, 0, 40, 0, 40, 0, 2, 0, 2, 0,		// a box left of and above it
		   17, 5, 16, 0);
	Engine.frames(1);
	assertEquals(400, Engine.obj(0, "worldX"));
    }

    @Test
    public void keyOneSavesThePositionAndKeyThreeRestoresIt() throws Exception
    {
	Engine.restart();
	Engine.key('1', 1);
	RecordStore store = RecordStore.openRecordStore("Elocom", false);
	byte[] saved = store.getRecord(1);
	store.closeRecordStore();
	// The record starts with worldX times 4 as a little-endian short: 288.
	assertEquals(72 * 4, (saved[0] & 255) | saved[1] << 8);
	Engine.key(Engine.UP, 3);
	Engine.key('3', 1);
	// Key 3 puts the character back at the saved 72 after UP moved it.
	assertEquals(72, Engine.obj(0, "worldX"));
    }

    @Test
    public void trackZeroPlaysForEver()
    {
	assertNotNull(CGame.controls);
	assertEquals(javax.microedition.media.Player.STARTED, media().getState());
	// Read from the emulator player's field: -1 is the loop count that plays without end.
	assertEquals(new Integer(-1), Engine.get(media().getClass(), media(), "iLoopCount"));
    }

    static javax.microedition.media.Player media()
    {
	return (javax.microedition.media.Player)Engine.get(Controls.class, CGame.controls, "media");
    }
}

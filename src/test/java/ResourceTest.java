/*
 * Checks sprite sheets, tile maps, the camera and missing files. Each test builds its input as
 * bytes through Engine.write, then draws or loads it. Scripts go through Engine.run, and frames
 * are advanced before pixels, view offsets and registers are read. The midlet starts once per
 * class and the game restarts before every test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/* The resources the jobs rest on: sheets, maps and the camera, and missing files */
public class ResourceTest
{
    @BeforeClass
    public static void startTheMidlet()
    {
	Engine.start();
    }

    @Before
    public void newGame()
    {
	Engine.restart();
    }

    @Test
    public void aSheetDrawsItsFramesClippedMirroredAndHalfTransparent()
    {
	Engine.write("t.bin", Engine.bytes(0, 0, 1, 0, 2, 0, 1, 0, 255, 255, 0,
					   0, 0, 4, 2, 0,		// frame 0: x 0, 4 x 2, image 0
					   0, 0, 0, 0, 0, 0, 0, 16));	// entry 1 mirrors it
	Engine.write("t0.rls", Engine.bmp(4, 2, 0x100000, 0x200000, 0x300000, 0x400000,
					  0x500000, 0xff00ff, 0xff00ff, 0xff00ff));
	SpriteSet set = new SpriteSet("/t", true);
	PixelBuffer b = new PixelBuffer(8, 4);
	// The mode is static, so it is set here rather than relying on whatever an earlier test left.
	SpriteSet.altMode = false;
	set.draw(b, 0, -1, 0, false);
	set.draw(b, 1, 4, 2, false);
	// At 50 each red value is halved, so 0x100000 lands as 0x080000.
	SpriteFrame.setBlend(50, 0);
	set.draw(b, 0, 0, 2, true);
	// Brought back to full strength so later drawing isn't faded.
	SpriteFrame.setBlend(100, 0);
	// Row 0 is frame 0 drawn one pixel left, so its first column is clipped. Magenta pixels leave
	// 0. The right half of rows 2 and 3 is the mirrored entry 1, and the left half is the
	// half-blended frame.
	int[] expected = {0x200000, 0x300000, 0x400000, 0, 0, 0, 0, 0,
			  0, 0, 0, 0, 0, 0, 0, 0,
			  0x080000, 0x100000, 0x180000, 0x200000, 0x400000, 0x300000, 0x200000, 0x100000,
			  0x280000, 0, 0, 0, 0, 0, 0, 0x500000};
	for(int i = 0; i < expected.length; i++)
	    assertEquals("pixel " + i, expected[i], b.pixels[i]);
    }

    @Test
    public void aMapLoadsFromACellAndTheCameraStopsAtItsEdges()
    {
	// A 10-byte header is followed by 40 × 30 cells, one byte each.
	byte[] map = new byte[10 + 40 * 30];
	map[0] = map[1] = 8;
	map[2] = 40;
	map[4] = 30;
	map[6] = 1;
	map[8] = 2;
	// Tile 9 sits at column 5, row 3 and at column 2, row 7.
	map[10 + 3 * 40 + 5] = map[10 + 7 * 40 + 2] = 9;
	Engine.write("tm.map", map);
	assertTrue(DataReader.loadMap("tm", 5, 3));
	// Loading from cell (5, 3) keeps (40 − 5) × (30 − 3) cells, starting with the 9 at that cell.
	assertEquals(35 * 27, DataReader.walkMap.length);
	assertEquals(9, DataReader.walkMap[0]);
	assertTrue(DataReader.loadMap("tm", 0, 0));
	DataReader.resetMap();
	assertEquals(2, DataReader.defaultY);
	Engine.run(63, 4, -1,				// stay awake wherever the view is
		   63, 62, 39, 29, 17,			// the camera on the last cell
		   63, 62, 0, 0,			// then on the first
		   0, 40, -1, 0, 41, 0,
		   63, 210, 40, 41, 42, 9, 9, 0, 17,	// the next tile 9 along the rows
		   63, 210, 40, 41, 42, 9, 9, 0, 21, 43,
		   63, 210, 40, 41, 42, 9, 9, 0, 21, 44,
		   17, 5, 47, 0);
	Engine.frames(1);
	// The map is 40 × 8 = 320 by 30 × 8 = 240 pixels, so the camera stops at 100, 76.
	assertEquals(320 - 220, DataReader.viewX);
	assertEquals(240 - 164, DataReader.viewY);
	Engine.frames(1);
	assertEquals(0, DataReader.viewX);
	// Column, row and tile are packed into one int so a single assert checks all three.
	assertEquals(5 << 16 | 3 << 8 | 9, Engine.reg(40) << 16 | Engine.reg(41) << 8 | Engine.reg(42));
	Engine.frames(1);
	assertEquals(1, Engine.reg(43));
	assertEquals(0, Engine.reg(44));
	assertEquals(30, Engine.reg(41));
    }

    @Test
    public void missingFilesLeaveTheGameRunning()
    {
	// A missing image gives a zero-width image instead of an exception.
	assertEquals(0, SpriteFrame.load("/absent.bmp", true).getWidth());
	assertFalse(DataReader.loadMap("absent", 0, 0));
	Engine.run(63, 5, 9,				// music track 9, which has no file
		   63, 124, 'n', 'o', '.', 't', 'x', 't', 0,
		   63, 16, 'n', 'o', 0,				// a scene with no sheet
		   63, 11, 1);					// level 1 in it
	Engine.frames(3);
	assertEquals("1 SAVE  3 LOAD  0 EXIT", DataReader.textAt(0));
	assertTrue(CGame.active);
    }
}

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/* The interpreter's rules, on bytecode the tests build, run by object 0 of the shipped level */
public class ScriptTest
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
    public void operandModesReadLiteralsRegistersAndAliases()
    {
	// Two-byte literals are low byte first: 3 * 256 + 0xe8 = 1000.
	Engine.run(3, 5, 0xe8, 3,		// r5 = 1000
		   64, 6, 5,			// mode 1: r6 = r5
		   10, 6, 5,			// r6 += 5
		   0, 120, 7,			// r120, alias of r46, = 7
		   64, 9, 120,			// r9 = r120
		   0, 8, 100,			// r8 = 100
		   160, 2, 10, 8, 30,		// mode 2, mask 2: fill colour 10, r8, 30
		   17,
		   224, 8, 6, -1,			// mode 3: fill colour r8, r6, -1
		   23, 8, 3,			// r8 *= 3
		   24, 8, 0,			// r8 /= 0 does nothing
		   31, 8, 2,			// r8 >>= 2
		   17, 5, 38, 0);
	Engine.frames(1);
	assertEquals(1005, Engine.reg(6));
	assertEquals(7, Engine.reg(46));
	assertEquals(7, Engine.reg(9));
	assertEquals(10 << 16 | 100 << 8 | 30, DataReader.fillR << 16 | DataReader.fillG << 8 | DataReader.fillB);
	Engine.frames(1);
	// Colour parts keep only the low eight bits, so r6's 1005 gives 1005 & 255 and -1 gives 255.
	assertEquals(100 << 16 | (1005 & 255) << 8 | 255, DataReader.fillR << 16 | DataReader.fillG << 8 | DataReader.fillB);
	// 100 * 3 = 300, the division by zero is skipped, and 300 >> 2 = 75.
	assertEquals(75, Engine.reg(8));
    }

    @Test
    public void jumpsLoopsCallsAndReturns()
    {
	// Jump offsets count from the offset byte itself: the 4 at byte 15 lands on 19, and the -7 at
	// byte 26 goes back to 19.
	Engine.run(8, 1,			// flag = 1
		   1, 1, 4,			// flag == 1: on to 8
		   0, 9, 99,
		   7, 31, 0,			// call 31
		   0, 10, 1,
		   4, 4,			// on to 19
		   0, 9, 98,
		   11, 12,			// 19: r12++
		   16, 12, 2,			// flag = r12 > 2
		   2, 1, -7,			// flag != 1: back to 19
		   17, 5, 27, 0,
		   7, 37, 0,			// 31: call 37
		   11, 11,
		   15,
		   11, 11,			// 37: r11++
		   16, 11, 0,
		   15);
	Engine.frames(2);
	assertEquals(0, Engine.reg(9));
	assertEquals(1, Engine.reg(10));
	// One increment comes from the call at 31 and one from the nested call at 37.
	assertEquals(2, Engine.reg(11));
	assertEquals(3, Engine.reg(12));
    }

    @Test
    public void spawnedObjectsRunTheSameFrameAndDrawInDepthOrder()
    {
	Engine.run(53, 10, 0,			// spawn the tree at 10
		   53, 24, 0,			// spawn the character at 24
		   17, 5, 6, 0,
		   35, 0x90, 1, 0x90, 1,	// 10: at 100, 100
		   63, 73, 1,			// one pass of the depth sort
		   25, 4, 17, 5, 15, 0,
		   35, 0x90, 1, 0x7c, 1,	// 24: at 100, 95
		   63, 73, 1,
		   25, 0, 17, 5, 29, 0);
	Engine.frames(2);
	assertEquals(0x3060ff, Engine.pixel(Engine.picture(), 100, 86));
	Engine.frames(1);
	assertEquals(0x108020, Engine.pixel(Engine.picture(), 100, 86));
    }

    @Test
    public void textOpsCopyAppendCutMeasureAndCompare()
    {
	// The file mixes \r\n and \n endings, and one line has trailing spaces.
	Engine.write("tt.txt", "AB|C\r\nXYZ  \nAB\n".getBytes());
	Engine.run(63, 124, 't', 't', '.', 't', 'x', 't', 0,
		   63, 80, 3, 4,		// string 1 = string 2
		   63, 177, 20, 3,		// r20 = its length
		   63, 13, 3, 4,		// string 1 += string 2 and a line break
		   63, 13, 3, 4,		// again, cut at the slot's end
		   63, 17, 2, 21, 22,		// r21, r22 = the size of string 0
		   63, 147, 0, 2, 4, 0, 21, 23,	// r23 = string 0 starts with string 2
		   63, 147, 1, 2, 4, 0, 21, 24,	// r24 = from its character 1
		   17, 5, 46, 0);
	Engine.frames(1);
	assertEquals(4, DataReader.textLength(0));
	assertEquals(2, Engine.reg(20));
	// The slot holds five characters, so the second append is cut after "ABAB|".
	assertEquals("ABAB|", DataReader.textAt(1));
	assertEquals(8 * 4, Engine.reg(21));
	assertEquals(20 * 4, Engine.reg(22));
	assertEquals(1, Engine.reg(23));
	assertEquals(0, Engine.reg(24));
    }

    @Test
    public void loadWithNoRecordFailsThenSaveAndLoadKeepTheValue()
    {
	// 5 * 256 + 0x39 = 1337.
	Engine.run(63, 39, 21, 30,		// r30 = load
		   3, 31, 0x39, 5,		// r31 = 1337
		   191, 1, 2, 31, 3,		// record word 3 = r31
		   63, 38,			// save
		   191, 1, 2, 32, 3,		// record word 3 = r32
		   63, 39, 21, 33,		// r33 = load
		   63, 3, 34, 3,		// r34 = record word 3
		   17, 5, 28, 0);
	Engine.frames(1);
	// A load before any save finds no record and reports 0.
	assertEquals(0, Engine.reg(30));
	assertEquals(1, Engine.reg(33));
	assertEquals(1337, Engine.reg(34));
    }
}

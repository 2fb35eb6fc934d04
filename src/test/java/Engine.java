import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;

/* Starts the MIDlet headless in MicroEmulator, then runs the game's frames from the test */
final class Engine
{
    /* MicroEmulator's key codes of its default device */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static void start(String... device)
    {
	// The game's class is loaded by the system class loader, so the test reads the same statics
	// the game writes.
	String[] args = new String[device.length + 3];
	System.arraycopy(device, 0, args, 0, device.length);
	args[device.length] = "--appclassloader";
	args[device.length + 1] = "system";
	args[device.length + 2] = "CGame";
	org.microemu.app.Headless.main(args);
	// Waits up to 10 seconds for the scene data, the end of loading and an active scene.
	long end = System.currentTimeMillis() + 10000;
	while(GameScript.sceneData == null || DataReader.loading || !DataReader.sceneActive)
	{
	    if(System.currentTimeMillis() > end)
		throw new AssertionError("the game did not start");
	    sleep(50);
	}
	stopLoop();
	awaitInput();
    }

    /* The game's frames run from the test from now on */
    static void stopLoop()
    {
	betweenFrames(() -> GameView.needsUpdate = false);
    }

    /* A new game, as the start begins it, the camera where a fresh start has it */
    static void restart()
    {
	DataReader.cameraX = DataReader.cameraY = DataReader.targetX = DataReader.targetY = 0;
	betweenFrames(() -> {
	    GameScript.initGame();
	    GameView.needsUpdate = false;
	});
	frames(4);
	awaitInput();
    }

    /* Until the input lock that the end of a level load sets has passed */
    static void awaitInput()
    {
	while(GameView.inputLockUntil > System.currentTimeMillis())
	    sleep(10);
    }

    /* Runs job on the event thread, where the game's own frames run, between two of them */
    static void betweenFrames(Runnable job)
    {
	// The latch holds the test until the job has run on the event thread.
	CountDownLatch done = new CountDownLatch(1);
	CGame.display.callSerially(() -> {
	    job.run();
	    done.countDown();
	});
	try
	{
	    done.await();
	}
	catch(InterruptedException e)
	{
	    throw new AssertionError(e);
	}
    }

    static void frames(int n)
    {
	// Runs on the test's thread, so stopLoop must have run first.
	for(int i = 0; i < n; i++)
	    DataReader.update();
    }

    /* Object 0 runs the given bytecode from the next frame on */
    static void run(int... code)
    {
	// Each value is cut to its low 8 bits. resetState is reached by reflection.
	GameScript.scriptData = bytes(code);
	call(GameScript.class, "resetState");
    }

    /**
     * The key is held for the given frames, then one frame runs after it is released.
     */
    static void key(int code, int frames)
    {
	CGame.gameView.keyPressed(code);
	frames(frames);
	CGame.gameView.keyReleased(code);
	frames(1);
    }

    static PixelBuffer picture()
    {
	// A fresh buffer of screen size, so its size matches the layers'.
	PixelBuffer p = new PixelBuffer(DataReader.screenWidth, DataReader.screenHeight);
	DataReader.drawScene(p);
	return p;
    }

    static int pixel(PixelBuffer p, int x, int y)
    {
	return p.pixels[y * p.width + x];
    }

    static int reg(int i)
    {
	return ((int[])get(GameScript.class, null, "registers"))[i];
    }

    /**
     * The field must hold an int.
     */
    static int obj(int index, String field)
    {
	Object o = ((Object[])get(GameScript.class, null, "objects"))[index];
	return ((Integer)get(GameScript.class, o, field)).intValue();
    }

    static Object get(Class c, Object o, String name)
    {
	try
	{
	    Field f = c.getDeclaredField(name);
	    f.setAccessible(true);
	    return f.get(o);
	}
	catch(Exception e)
	{
	    throw new AssertionError(e);
	}
    }

    static Object call(Class c, String name)
    {
	try
	{
	    Method m = c.getDeclaredMethod(name);
	    m.setAccessible(true);
	    return m.invoke(null);
	}
	catch(Exception e)
	{
	    throw new AssertionError(e);
	}
    }

    /* A resource the test builds, found by the game on its class path */
    static void write(String name, byte[] data)
    {
	try
	{
	    // The test classes' location must be a directory.
	    File dir = new File(Engine.class.getProtectionDomain().getCodeSource().getLocation().toURI());
	    FileOutputStream out = new FileOutputStream(new File(dir, name));
	    out.write(data);
	    out.close();
	}
	catch(Exception e)
	{
	    throw new AssertionError(e);
	}
    }

    /* An uncompressed 24-bit BMP, rgb given row by row from the top */
    static byte[] bmp(int w, int h, int... rgb)
    {
	// w and h must be below 256, since each is written as one byte.
	int stride = (w * 3 + 3) & ~3;
	byte[] b = new byte[54 + stride * h];
	b[0] = 'B';
	b[1] = 'M';
	// Pixel data at 54, after a 40-byte info header.
	b[10] = 54;
	b[14] = 40;
	b[18] = (byte)w;
	b[22] = (byte)h;
	b[26] = 1;
	b[28] = 24;
	for(int y = 0; y < h; y++)
	{
	    for(int x = 0; x < w; x++)
	    {
		// Stored bottom-up, as SpriteFrame.load reads it.
		int at = 54 + (h - 1 - y) * stride + x * 3;
		b[at] = (byte)rgb[y * w + x];
		b[at + 1] = (byte)(rgb[y * w + x] >> 8);
		b[at + 2] = (byte)(rgb[y * w + x] >> 16);
	    }
	}
	return b;
    }

    static byte[] bytes(int... values)
    {
	byte[] b = new byte[values.length];
	for(int i = 0; i < b.length; i++)
	    b[i] = (byte)values[i];
	return b;
    }

    static void sleep(long ms)
    {
	try
	{
	    Thread.sleep(ms);
	}
	catch(InterruptedException e)
	{
	}
    }
}

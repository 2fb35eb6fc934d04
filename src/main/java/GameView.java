/*
 * Runs the game's canvas: a frame loop that updates and paints, key handling that turns device key
 * codes into numbered input slots, and pause and resume handling. The constructor starts a thread
 * whose first run call does one-time setup: key identification from /id.ent, the key map from
 * /k.map, a swapped logical screen size and GameScript.initGame. Every later frame reschedules
 * itself with Display.callSerially. Keys are matched against keyTable, three codes per slot, and
 * the results go into the shared slotActive, slotFlags and slotMarks arrays. Painting renders into
 * the shared PixelBuffer surface, turns it a quarter turn into a second array and draws that with
 * drawRGB.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameView extends Canvas implements Runnable, PlayerListener
{
    /**
     * Three device key codes per input slot: slot n uses indexes 3n to 3n+2, and 0 marks an empty
     * code. Filled by loadMap.
     */
    private static int[] keyTable;
    /**
     * Set to 1 when a key of the slot is pressed; index 30 is set for any slot, and 31 is set by
     * pauseGame.
     */
    public static int[] slotFlags;
    /**
     * Set to 1 when a key of the slot is released; index 31 is set by resumeGame.
     */
    public static int[] slotMarks;
    /**
     * 1 while a key of the slot is held, 0 after release.
     */
    private static int[] slotActive;
    /**
     * Last pressed slot whose index is below 13.
     */
    public static int lastSlot;
    public static int mapId = 0;
    private int[] fpsHistory;
    private Thread thread;
    private long lastSecondTime;
    private long lastFrameStamp;
    private long lastPaintTime;
    private static long lastRunTime = 0L;
    private long paintCount;
    private long frameCounter;
    private long frameStartTime;
    public static boolean needsUpdate;
    public static PixelBuffer surface;
    private int historyIndex;
    private static int frameInterval;
    private static int fpsCounter;
    private int fpsSum;
    /**
     * Set while paint renders, so a nested paint returns at once.
     */
    private static boolean painting;
    /**
     * Set when run asks for a repaint and cleared by paint, so at most one repaint is outstanding.
     */
    private static boolean repaintQueued;

    /**
     * Time in milliseconds before which key events only clear the slots.
     */
    public static long inputLockUntil = 0L;
    private static boolean firstPaint = true;
    private boolean paintedOnce;
    private static boolean menuShown;
    public static int pendingSlot = 0;
    /**
     * Ten key codes from the chosen /id.ent record; when defaults are taken, the first five are
     * left, right, up, down and fire.
     */
    private static int[] keyCodes = new int[10];
    private static boolean timeStarted;
    /**
     * -1 when no sound setting is saved, otherwise 1 or 0 for the setting that pauseGame turned
     * off.
     */
    private static byte savedSoundState = -1;
    private boolean ready = false;

    public static int frameNumber = 0;

    /* Identify control keys */
    boolean checkIdent(boolean remap)
    {
	InputStream is;
	int count;
	int i;
	int width;
	int height;
	boolean valid = false;
    
	// Each /id.ent record holds an ignored int, a screen width and height, ten key codes and eight
	// trailing bytes. The first record whose size matches the canvas and whose first four codes
	// are the device's left, right, up and down wins. With remap set, the first record is taken
	// regardless, and its first five codes are replaced by the device defaults.
	width = getWidth();
	height = getHeight();

	try
	{
	    is = DataReader.openStream("/id.ent");
	    count = is.read();
	    for(i = 0; i < count; i++)
	    {
		DataReader.readInt(is);
		int w = DataReader.readInt(is);
		int h = DataReader.readInt(is);
		for(int k = 0; k < 10; k++)
		    keyCodes[k] = DataReader.readInt(is);
		try
		{
		    if(w == width && h == height)
		    {
			if(getGameAction(keyCodes[0]) == LEFT &&
			   getGameAction(keyCodes[1]) == RIGHT &&
			   getGameAction(keyCodes[2]) == UP &&
			   getGameAction(keyCodes[3]) == DOWN)
			    valid = true;
		    }
		}
		catch(IllegalArgumentException e)
		{
		}
		// A taken record's first two trailing bytes become Controls.flags and Controls.variant,
		// and the other six are read and dropped. Records that are not taken are passed over by
		// skipping their eight trailing bytes.
		if(valid || remap)
		{
		    if(!valid)
		    {
			keyCodes[0] = getKeyCode(LEFT);
			keyCodes[1] = getKeyCode(RIGHT);
			keyCodes[2] = getKeyCode(UP);
			keyCodes[3] = getKeyCode(DOWN);
			keyCodes[4] = getKeyCode(FIRE);
		    }
		    Controls.flags = is.read();
		    Controls.variant = is.read();
		    is.read();
		    is.read();
		    is.read();
		    is.read();
		    is.read();
		    is.read();
		    break;
		}
		is.skip(8);
	    }
	    is.close();
	}
	catch(Exception e)
	{
	}
	// A missing or short file leaves valid false and keeps whatever codes were read so far.
	return valid;
    }
    
    public static boolean loadMap(int index)
    {
	mapId = index;
	int key = 0;
	int map = -1;

	// /k.map is a run of records, each a one-byte map id followed by 81 bytes. Records are skipped
	// until the id matches, and reaching end of file returns false.
	try
	{
	    InputStream is = DataReader.openStream("/k.map");
	    while(map != index)
	    {
		if((map = is.read()) == -1)
		{
		    is.close();
		    return false;
		}
		else if(index != map)
		    is.skip(81);
	    }
	    // The 81 bytes fill slots 0 to 26 of keyTable. Values 1 to 19 name an entry of keyCodes
	    // (value 3 gives keyCodes[2]); other values are stored as key codes themselves.
	    for(int i = 0; i < 81; i++)
	    {
		key = is.read();
		if(key < 20 && key != 0)
		    key = keyCodes[key - 1];
		keyTable[i] = key;
	    }
	    is.close();

	    // Slots 19 to 26 are permuted by orientation; with orientation 1, for example, slot 19
	    // takes slot 21's three codes. The result is built in a separate buffer because copying in
	    // place would overwrite triples that are still to be read.
	    int[] buffer = new int[24];
	    if(DataReader.orientation == 1)
	    {
		copyTriple(buffer, 19, 21);
		copyTriple(buffer, 20, 22);
		copyTriple(buffer, 21, 20);
		copyTriple(buffer, 22, 19);
		copyTriple(buffer, 23, 24);
		copyTriple(buffer, 24, 26);
		copyTriple(buffer, 25, 23);
		copyTriple(buffer, 26, 25);
	    }
	    else
	    {
		copyTriple(buffer, 19, 22);
		copyTriple(buffer, 20, 21);
		copyTriple(buffer, 21, 19);
		copyTriple(buffer, 22, 20);
		copyTriple(buffer, 23, 25);
		copyTriple(buffer, 24, 23);
		copyTriple(buffer, 25, 26);
		copyTriple(buffer, 26, 24);
	    }
	    // Buffer index 0 lands at keyTable 57, the first code of slot 19.
	    System.arraycopy(buffer, 0, keyTable, 57, buffer.length);
	    return true;
	}
	catch(Exception e)
	{
	    return false;
	}
    }

    private static void copyTriple(int buffer[], int slot, int from)
    {
	// Slot 19 maps to buffer index 0 and slot 26 to index 21; the three codes are read from slot
	// from in keyTable.
	int dst = (slot - 19) * 3;
	int src = from * 3;
	buffer[dst] = keyTable[src];
	buffer[dst + 1] = keyTable[src + 1];
	buffer[dst + 2] = keyTable[src + 2];
    }
    
    public GameView()
    {
	lastSecondTime = 0L;
	frameStartTime = 0L;
	frameCounter = 0L;
	lastFrameStamp = 0L;
	paintCount = 0L;
	lastPaintTime = 0L;
	fpsHistory = new int[16];
	historyIndex = 0;
	setFullScreenMode(true);
	DataReader.variables = new int[60];
	DataReader.currentState = -1;
	// 90 entries give 30 slots of three codes. The slot arrays have 33 entries, so indexes 30 to
	// 32 can hold the any-slot and pause marks.
	keyTable = new int[90];
	slotActive = new int[33];
	slotFlags = new int[33];
	slotMarks = new int[33];
	// The thread makes the first run call, which waits for paint before doing setup.
	thread = new Thread(this);
	thread.start();
    }
    
    private void markKey(int key, int state, boolean log)
    {
	int slot = 0;
	// Key 0 is ignored because empty keyTable entries hold 0 and would match it.
	if(key == 0)
	    return;
	if(state != 0)
	{
	    // The slot counter advances once per triple, so slot equals i/3. A key listed in several
	    // slots marks all of them.
	    for(int i = 0; i < keyTable.length; i += 3)
	    {
		if(keyTable[i] == key || keyTable[i + 1] == key || keyTable[i + 2] == key)
		{
		    slotActive[slot] = 1;
		    slotActive[30] = 1;
		    slotFlags[slot] = 1;
		    slotFlags[30] = 1;
		    if(slot < 13)
			lastSlot = slot;
		}
		slot++;
	    }
	}
	else
	{
	    for(int i = 0; i < keyTable.length; i += 3)
	    {
		if(keyTable[i] == key || keyTable[i + 1] == key || keyTable[i + 2] == key)
		{
		    slotActive[slot] = 0;
		    slotActive[30] = 0;
		    slotMarks[slot] = 1;
		    slotMarks[30] = 1;
		}
		slot++;
	    }
	}
    }
    
    public final void keyPressed(int key)
    {
	// While input is locked, events do nothing but clear the slot state.
	if(inputLockUntil > System.currentTimeMillis())
	{
	    resetSlots(false);
	    return;
	}
	// Bit 0 of keyResetMask makes the next press start from cleared slots; the whole mask is then
	// cleared.
	if((DataReader.keyResetMask & 1) != 0)
	{
	    DataReader.keyResetMask = 0;
	    resetSlots(false);
	}
	markKey(key, 1, true);
    }
    
    public final void keyReleased(int key)
    {
	if(inputLockUntil > System.currentTimeMillis())
	{
	    resetSlots(false);
	    return;
	}
	// Bit 1 of keyResetMask does the same for the next release.
	if((DataReader.keyResetMask & 2) != 0)
	{
	    DataReader.keyResetMask = 0;
	    resetSlots(false);
	}
	markKey(key, 0, true);
    }

    public static void resetSlots(boolean keepSoft)
    {
	// Clears slots 0 to 31, and index 32 is never cleared. keepSoft preserves slot 31, so the
	// pause and resume marks survive.
	for(int i = 0; i < 32; i++)
	{
	    if(i == 31 && keepSoft)
		continue;
	    slotActive[i] = 0;
	    slotFlags[i] = 0;
	    slotMarks[i] = 0;
	}
    }

    private static void resumeGame()
    {
	menuShown = false;
	resetSlots(true);
	slotMarks[31] = 1;
	slotMarks[30] = 1;
	DataReader.keyResetMask = 0;
	DataReader.paused = false;
	// The sound setting is restored only if pauseGame saved one, and it is then marked unsaved.
	if(savedSoundState != -1)
	    CGame.soundEnabled = savedSoundState != 0;
	savedSoundState = -1;
	if(CGame.controls != null)
	    CGame.controls.setLevel(Controls.level);
	if(CGame.controls != null)
	    CGame.controls.refresh(1);
	painting = false;
	repaintQueued = false;
	menuShown = false;
    }
    
    public static void pauseGame()
    {
	resetSlots(true);
	slotFlags[31] = 1;
	slotFlags[30] = 1;
	menuShown = true;
	DataReader.keyResetMask = 0;
	DataReader.paused = true;
	DataReader.wasPaused = true;
	// Saving only when nothing is saved stops a second pause from storing the already muted
	// setting as the one to restore.
	if(savedSoundState == -1)
	{
	    savedSoundState = CGame.soundEnabled ? (byte)1 : (byte)0;
	    CGame.soundEnabled = false;
	}
	if(CGame.controls != null)
	    CGame.controls.refresh(1);
    }
    
    protected final void showNotify()
    {
	resumeGame();
    }
    
    protected final void hideNotify()
    {
	pauseGame();
    }
    
    public final void paint(Graphics g)
    {
	// The first paint clears the whole canvas to white before anything else.
	if(firstPaint)
	{
	    g.setClip(0, 0, getWidth(), getHeight());
	    g.setColor(255, 255, 255);
	    g.fillRect(0, 0, getWidth(), getHeight());
	    firstPaint = false;
	}
	if(!CGame.active)
	    return;
	// Clearing repaintQueued lets run ask for a new repaint once the game is unpaused.
	if(DataReader.paused)
	{
	    repaintQueued = false;
	    return;
	}
	DataReader.wasPaused = false;
	if(DataReader.loading)
	{
	    // The progress bar is 4 pixels wide with 8-pixel margins, and the filled part scales with
	    // progress. For example, a height of 320 gives barHeight 304, and progress 50 fills 152.
	    int barHeight = getHeight() - 8 - 8;
	    int x = getWidth() - 12;
	    int filled = barHeight * DataReader.progress / 100;
	    g.setClip(0, 0, getWidth(), getHeight());
	    g.setColor(0, 0, 0);
	    // With orientation 1 the bar sits 8 pixels from the left and fills downward; otherwise it
	    // sits 12 pixels from the right and fills upward.
	    if(DataReader.orientation == 1)
		g.fillRect(getWidth() - x - 4, 8, 4, barHeight);
	    else
		g.fillRect(x, getHeight() - 8 - barHeight, 4, barHeight);
	    g.setColor(0, 0, 0);
	    if(DataReader.orientation == 1)
		g.drawRect(getWidth() - (x - 1) - 5, 7, 5, barHeight + 1);
	    else
		g.drawRect(x - 1, getHeight() - 7 - (barHeight + 1), 5, barHeight + 1);
	    g.setColor(255, 255, 128);
	    if(DataReader.orientation == 1)
		g.fillRect(getWidth() - x - 4, 8, 4, barHeight);
	    else
		g.fillRect(x, getHeight() - 8 - barHeight, 4, barHeight);
	    g.setColor(255, 21, 21);
	    if(DataReader.orientation == 1)
		g.fillRect(getWidth() - x - 4, 8, 4, filled);
	    else
		g.fillRect(x, getHeight() - 8 - filled, 4, filled);
	    repaintQueued = false;
	    return;
	}
	// paintedOnce is set before the ready check, so the first run call can stop waiting and do its
	// setup.
	paintedOnce = true;
	if(!ready)
	    return;
	if(painting)
	    return;
	painting = true;
	int screenW = DataReader.screenWidth;
	int screenH = DataReader.screenHeight;
	try
	{
	    // Fills the four margin bands around the view with the background colour.
	    if(DataReader.fullRedraw)
	    {
		surface.setColor(DataReader.backR, DataReader.backG, DataReader.backB);
		surface.setClip(0, 0, screenW, screenH);
		SpriteFrame.setBlend(100, 0);
		surface.fillRect(0, 0, screenW, DataReader.marginTop);
		surface.fillRect(0, DataReader.marginTop, DataReader.marginLeft, screenH);
		surface.fillRect(screenW - DataReader.marginRight, DataReader.marginTop, DataReader.marginRight, screenH);
		surface.fillRect(DataReader.marginLeft, screenH - DataReader.marginBottom, screenW, DataReader.marginBottom);
		DataReader.fullRedraw = false;
	    }
	    if(DataReader.drawPending)
	    {
		DataReader.drawScene(surface);
	    }
	    lastPaintTime = System.currentTimeMillis();
	    paintCount++;
	    if(lastPaintTime - lastFrameStamp > 999L)
	    {
		paintCount = 0L;
		lastFrameStamp = System.currentTimeMillis();
	    }
	    g.setClip(0, 0, getWidth(), getHeight());
	    if(surface != null)
	    {
		PixelBuffer buffer = surface;
		// screenWidth and screenHeight were swapped at startup, so the output is back in device
		// width and height.
		int outHeight = DataReader.screenWidth;
		int outWidth = DataReader.screenHeight;
		int orientation = DataReader.orientation;
		if(buffer.rotated == null)
		    buffer.rotated = new int[buffer.width * buffer.height];
		// Turn the pixel buffer by a quarter turn, the direction given by the orientation
		int blocks = buffer.width >> 3;
		// The copy is unrolled eight pixels at a time; for example, a width of 100 gives 12 blocks
		// and a rest of 4.
		int rest = buffer.width - (blocks << 3);
		int src = 0;
		// Each rotated row is buffer.height pixels long. With orientation 1, source pixel (row,
		// col) goes to rotated row col and column height-1-row, so the first source row becomes
		// the last column.
		if(orientation == 1)
		{
		    for(int row = 0; row < buffer.height; row++)
		    {
			int dst = buffer.height - 1 - row;
			for(int n = blocks; n != 0; n--)
			{
			    buffer.rotated[dst] = buffer.pixels[src++];
			    dst += buffer.height;
			    buffer.rotated[dst] = buffer.pixels[src++];
			    dst += buffer.height;
			    buffer.rotated[dst] = buffer.pixels[src++];
			    dst += buffer.height;
			    buffer.rotated[dst] = buffer.pixels[src++];
			    dst += buffer.height;
			    buffer.rotated[dst] = buffer.pixels[src++];
			    dst += buffer.height;
			    buffer.rotated[dst] = buffer.pixels[src++];
			    dst += buffer.height;
			    buffer.rotated[dst] = buffer.pixels[src++];
			    dst += buffer.height;
			    buffer.rotated[dst] = buffer.pixels[src++];
			    dst += buffer.height;
			}
			for(int n = rest; n != 0; n--)
			{
			    buffer.rotated[dst] = buffer.pixels[src++];
			    dst += buffer.height;
			}
		    }
		}
		else
		{
		    // Otherwise pixel (row, col) goes to rotated row width-1-col and column row, so the
		    // first source row becomes the first column, filled from the bottom up.
		    int lastColumn = (buffer.width - 1) * buffer.height;
		    for(int row = 0; row < buffer.height; row++)
		    {
			int dst = row + lastColumn;
			for(int n = blocks; n != 0; n--)
			{
			    buffer.rotated[dst] = buffer.pixels[src++];
			    dst -= buffer.height;
			    buffer.rotated[dst] = buffer.pixels[src++];
			    dst -= buffer.height;
			    buffer.rotated[dst] = buffer.pixels[src++];
			    dst -= buffer.height;
			    buffer.rotated[dst] = buffer.pixels[src++];
			    dst -= buffer.height;
			    buffer.rotated[dst] = buffer.pixels[src++];
			    dst -= buffer.height;
			    buffer.rotated[dst] = buffer.pixels[src++];
			    dst -= buffer.height;
			    buffer.rotated[dst] = buffer.pixels[src++];
			    dst -= buffer.height;
			    buffer.rotated[dst] = buffer.pixels[src++];
			    dst -= buffer.height;
			}
			for(int n = rest; n != 0; n--)
			{
			    buffer.rotated[dst] = buffer.pixels[src++];
			    dst -= buffer.height;
			}
		    }
		}
		// The scan length is buffer.height, which matches the row length of the rotated array.
		g.drawRGB(buffer.rotated, 0, buffer.height, 0, 0, outWidth, outHeight, false);
	    }
	    painting = false;
	    repaintQueued = false;
	}
	catch(Exception e)
	{
	    e.printStackTrace();
	    painting = false;
	    repaintQueued = false;
	}
    }
    
    public final void run()
    {
	// Only the first call does setup. It runs on the constructor's thread, and later calls come
	// through callSerially.
	if(!ready)
	{
	    setFullScreenMode(true);
	    try
	    {
		// Setup waits until paint has run at least once.
		while(!paintedOnce)
		    Thread.sleep(10L);
	    }
	    catch(InterruptedException e)
	    {
	    }
	    CGame.active = true;
	    // If no record matches, the first record is taken with the device's default direction and
	    // fire keys.
	    if(!checkIdent(false))
	    {
		System.err.println("ident failed");
		checkIdent(true); /* Take default */
	    }
	    loadMap(0);
	    DataReader.screenWidth = getWidth();
	    DataReader.screenHeight = getHeight();
	    // Logical width and height are swapped because paint turns the surface a quarter turn.
	    int tmp = DataReader.screenWidth;
	    DataReader.screenWidth = DataReader.screenHeight;
	    DataReader.screenHeight = tmp;
	    DataReader.viewWidth = DataReader.screenWidth;
	    DataReader.viewHeight = DataReader.screenHeight;
	    // Target frame time in milliseconds.
	    frameInterval = 100;
	    resetSlots(false);
	    GameScript.initGame();
	    ready = true;
	}
	try
	{
	    if(!timeStarted)
	    {
		System.currentTimeMillis();
		timeStarted = true;
	    }
	    long frameStart = System.currentTimeMillis();
	    // While a key reset is pending, the frame only waits 50 ms and reschedules, skipping
	    // update and paint.
	    if(DataReader.keyResetMask != 0)
	    {
		lastRunTime = System.currentTimeMillis();
		try
		{
		    Thread.sleep(50L);
		}
		catch(InterruptedException e)
		{
		}
		if(CGame.active)
		    CGame.display.callSerially(this);
		return;
	    }
	    // After a pause, once the canvas is shown again, one second passes before play resumes.
	    if(menuShown && CGame.gameView.isShown())
	    {
		try
		{
		    Thread.sleep(1000L);
		}
		catch(InterruptedException e)
		{
		}
		resumeGame();
	    }
	    if(needsUpdate)
		DataReader.update();
	    frameStartTime = System.currentTimeMillis();
	    frameCounter++;
	    // fpsCounter holds the number of frames counted in the last full second.
	    if(frameStartTime - lastSecondTime > 999L)
	    {
		fpsCounter = (int)frameCounter;
		frameCounter = 0L;
		lastSecondTime = System.currentTimeMillis();
	    }
	    // A 16-entry ring with a running sum: the oldest value is subtracted before the newest is
	    // added, so fpsSum stays the total of the last 16 entries.
	    historyIndex++;
	    historyIndex &= 15;
	    fpsSum -= fpsHistory[historyIndex];
	    fpsSum += fpsCounter;
	    fpsHistory[historyIndex] = fpsCounter;
	    // serviceRepaints makes paint run before the frame's time is measured.
	    if(!repaintQueued)
	    {
		repaintQueued = true;
		repaint();
		serviceRepaints();
	    }
	    lastRunTime = System.currentTimeMillis();
	    // The rest of the 100 ms frame is spent yielding, with a minimum of 5 ms; for example, a
	    // frame that took 30 ms yields for 70 ms.
	    long gap = frameInterval - (lastRunTime - frameStart);
	    if(gap <= 5L)
		gap = 5L;
	    long breakAt = System.currentTimeMillis() + gap;
	    do
		Thread.yield();
	    while(System.currentTimeMillis() <= breakAt);
	    // Rescheduling with callSerially continues the loop. When CGame.active is false or an
	    // exception escapes, the game pauses and exits.
	    if(CGame.active)
	    {
		CGame.display.callSerially(this);
		return;
	    }
	}
	catch(Exception e)
	{
	    e.printStackTrace();
	}
	pauseGame();
	CGame.exit();
    }

    public final void playerUpdate(Player player, String event, Object data)
    {
	// When the audio device is lost, a pause and a resume 100 ms later clear the input slots, save
	// the sound setting and then restore it.
	if(event.equals("deviceUnavailable"))
	{
	    try
	    {
		pauseGame();
		Thread.sleep(100L);
		resumeGame();
	    }
	    catch(InterruptedException e)
	    {
	    }
	}
    }
}

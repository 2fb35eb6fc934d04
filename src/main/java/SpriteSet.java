/*
 * Loads a sprite sheet description from name.bin and draws its sprites into a PixelBuffer. load
 * unpacks the header, the frame records and the sprite entry records; unless skipEntries is set,
 * it also replaces DataReader.spriteEntries. loadFrames then loads the frame images, named name
 * plus index plus .rls, that DataReader.frameMask selects. Each sprite entry points at a frame
 * record and carries an offset, sign bits and a transform. draw combines the entry and its frame
 * record, clips to the view and leaves out DataReader's inner rectangle.
 */
import java.io.InputStream;

public final class SpriteSet
{
    /**
     * Frame images by index; an entry is null when frameMask does not select it.
     */
    private SpriteFrame[] frames;
    public static boolean altMode = false;
    /**
     * Five bytes per frame: a 16-bit little-endian source x, the width, the height and the index
     * into frames.
     */
    private byte[] frameData;
    /**
     * Four bytes per sprite: x and y offsets, a 12-bit frame index in bytes 2 and 3, the transform
     * in bits 4 and 5 of byte 3, and the offset signs in bits 6 and 7. Null after a failed load.
     */
    private byte[] entryData;
    private String name;
    private int idCount;
    private int frameCount;
    /**
     * One id per frame image, tested as a bit of frameMask; id 65535 is always loaded.
     */
    private int[] ids;
    private int entryCount;

    private void load(String filename, boolean skipEntries)
    {
	InputStream is = null;
	int[] idxTable = null;
	int spriteCount = 0;

	try
	{
	    name = filename;
	    is = DataReader.openStream(filename + ".bin");
	    
	    is.read(); // unused
	    is.read(); // unused

	    // Number of frames
	    frameCount = DataReader.readShort(is);
	    
	    // Number of entries
	    entryCount = DataReader.readShort(is);
	    
	    // Number of IDs
	    idCount = is.read();
	    ids = new int[idCount];
	    is.read(); // unused
	    
	    // IDs
	    for(int i = 0; i < idCount; i++)
		ids[i] = DataReader.readShort(is);
	    
	    // Load sprite index table
	    spriteCount = is.read();
	    // Only the low 7 bits give the sprite count.
	    spriteCount &= 127;
	    if(spriteCount != 0)
	    {
		idxTable = new int[spriteCount];
		for(int i = 0; i < spriteCount; i++)
		    idxTable[i] = DataReader.readShort(is);
	    }
	    
	    frameData = new byte[frameCount * 5];
	    entryData = new byte[entryCount << 2];
	    int maxCount = entryCount;
	    if(frameCount > maxCount)
		maxCount = frameCount;
	    byte[] b = new byte[maxCount];
	    
	    // The file stores each field as a plane of frameCount bytes. The planes are interleaved so
	    // that field i of frame j sits at i + 5*j; frame 2's height, for example, is at 13.
	    for(int i = 0; i < 5; i++)
	    {
		DataReader.readFully(is, b, 0, frameCount);
		for(int j = 0; j < frameCount; j++)
		    frameData[i + 5 * j] = b[j];
	    }
	    // Entries get the same interleave with four fields.
	    for(int i = 0; i < 4; i++)
	    {
		DataReader.readFully(is, b, 0, entryCount);
		for(int j = 0; j < entryCount; j++)
		    entryData[i + (j << 2)] = b[j];
	    }
	    
	    is.close();
	    if(!skipEntries)
	    {
		// Existing entries are freed, and one SpriteEntry is made per index table value, each
		// bound to this sheet.
		DataReader.freeEntries();
		DataReader.spriteEntries = new SpriteEntry[spriteCount];
		for(int i = 0; i < spriteCount; i++)
		    DataReader.spriteEntries[i] = new SpriteEntry(this, idxTable[i]);
	    }
	}
	catch (Exception exception)
	{
	    // A sheet that cannot be read has no images and no sprites
	    idCount = 0;
	    entryData = null;
	    try
	    {
		if(is != null)
		    is.close();
	    }
	    catch (Exception e)
	    {
	    }
	    return;
	}
    }

    public SpriteSet(String filename, boolean skipEntries)
    {
        load(filename, skipEntries);
        // After a failed load idCount is 0, so frames is empty and loadFrames loads nothing.
        frames = new SpriteFrame[idCount];
        loadFrames();
    }

    public final void loadFrames()
    {
	int frameCount = 0;
	
	// The first pass drops frames that are no longer selected and counts selected frames not yet
	// loaded. Progress is shown only when that count is not zero.
	for(int i = 0; i < idCount; i++)
	{
	    int id = ids[i];
	    int value = 1 << id;
	    if((DataReader.frameMask & value) == 0 && id != 65535)
		frames[i]= null;
	    else if(frames[i] == null)
		frameCount++;
	}
	boolean showProgress = false;
	// When no load is running, this call owns the loading flag and reports 0 to 100. Inside a
	// caller's load it reports 20 to 40; i 5 of 10, for example, gives 50 or 30.
	if(!DataReader.loading)
	{
	    DataReader.loading = true;
	    showProgress = true;
	    if(frameCount != 0)
		GameScript.showProgress(0);
	}
	for(int i = 0; i < idCount; i++)
	{
	    int id = ids[i];
	    int value = 1 << id;
	    if((DataReader.frameMask & value) != 0 || id == 65535)
	    {
		String file = name + i + ".rls";
		int progress;
		if(showProgress)
		    progress = 100 * i / idCount;
		else
		    progress = 20 + 20 * i / idCount;
		if(frameCount != 0)
		    GameScript.showProgress(progress);
		// Frames that are already loaded are kept.
		if(frames[i] == null)
		    frames[i] = SpriteFrame.load(file, true);
	    }
	}
	if(showProgress)
	{
	    DataReader.loading = false;
	    DataReader.loadRequested = false;
	}
    }

    private int frameOffset(int spriteId)
    {
	int idx = spriteId << 2;
	// The low 12 bits of bytes 2 and 3 give the frame index, which is multiplied by 5 to reach its
	// record. For example, bytes 0x03 and 0x31 give frame 259 at offset 1295.
	int fo = entryData[2 + idx] & 0xff | entryData[3 + idx] << 8;
	fo &= 4095;
	fo *= 5;
	return fo;
    }
    
    public final int getOffsetX(int spriteId)
    {
	if(entryData == null)
	    return 0;
	int idx = spriteId << 2;
	// Bit 6 of byte 3 sign-extends the byte, and the result is negated: byte 5 gives -5, and byte
	// 5 with the sign bit gives 251.
	int ofs = entryData[idx] & 255;
	if((entryData[3 + idx] & 64) != 0)
	    ofs |= 0xffffff00;
	return -ofs;
    }
    
    public final int getOffsetY(int spriteId)
    {
	if(entryData == null)
	    return 0;
	int idx = spriteId << 2;
	int ofs = entryData[1 + idx] & 255;
	if((entryData[3 + idx] & 128) != 0)
	    ofs |= 0xffffff00;
	return -ofs;
    }
    
    public final int getFrameWidth(int spriteId)
    {
	if(entryData == null)
	    return 0;
	int offset = frameOffset(spriteId);
	return frameData[2 + offset] & 255;
    }
    
    public final int getFrameHeight(int spriteId)
    {
	if(entryData == null)
	    return 0;
	int offset = frameOffset(spriteId);
	return frameData[3 + offset] & 255;
    }

    public final void draw(PixelBuffer frameBuffer, int spriteId, int offsetX, int offsetY, boolean trf)
    {
	if(entryData == null)
	    return;
	// Clipping uses view coordinates, or screen coordinates in altMode, before the margins are
	// added.
	int clipEndY = DataReader.viewHeight;
	int clipEndX = DataReader.viewWidth;
	if(altMode)
	{
	    clipEndX = DataReader.screenWidth;
	    clipEndY = DataReader.screenHeight;
	}
	int offset = frameOffset(spriteId);
	int frameWidth = frameData[2 + offset] & 255;
	int frameHeight = frameData[3 + offset] & 255;
	int transform = entryData[(spriteId << 2) + 3] >> 4 & 3;
	if(frameWidth <= 0)
	    return;
	int frameId = frameData[offset + 4] & 255;
	offsetX += getOffsetX(spriteId);
	offsetY += getOffsetY(spriteId);
	int clipW = frameWidth;
	int clipH = frameHeight;
	int x = offsetX;
	int y = offsetY;
	// A negative position trims the clip; offsetX -3 with width 10, for example, leaves 7 columns
	// starting at x 0.
	if(offsetX < 0)
	{
	    clipW += offsetX;
	    x = 0;
	}
	if(offsetY < 0)
	{
	    clipH += offsetY;
	    y = 0;
	}
	if(y + clipH > clipEndY)
	    clipH = clipEndY - y;
	if(x + clipW > clipEndX)
	    clipW = clipEndX - x;
	if(clipW <= 0 || clipH <= 0)
	    return;
	// Outside altMode, coordinates shift by the left and top margins into the surface.
	if(!altMode)
	{
	    offsetX += DataReader.marginLeft;
	    offsetY += DataReader.marginTop;
	    x += DataReader.marginLeft;
	    y += DataReader.marginTop;
	}
	frameBuffer.setClip(x, y, clipW, clipH);
	if(frames[frameId] == null)
	    return;
	// The record's 16-bit source x, passed on to the frame's draw.
	int frameOfsX = (frameData[offset] & 255) + ((frameData[offset + 1] & 255) << 8);
	int clipLeft = DataReader.innerLeft;
	int clipRight = DataReader.innerRight;
	int clipTop = DataReader.innerTop;
	int clipBottom = DataReader.innerBottom;
	int bx1 = x;
	int by1 = y;
	int bx2 = x + clipW;
	int by2 = y + clipH;
	int tx = offsetX;
	int ty = offsetY;
	// Transform bit 0 moves tx to the right edge, and bit 1 moves ty to the bottom edge.
	if((transform & 1) != 0)
	    tx += frameWidth;
	if((transform & 2) != 0)
	    ty += frameHeight;
	// When the sprite overlaps the inner area, only the parts outside it are drawn
	if(bx2 > clipLeft && bx1 < clipRight && by1 < clipBottom && by2 > clipTop)
	{
	    // Up to four strips are drawn, above, below, left and right of the inner rectangle, each
	    // with its own clip and a full draw of the frame.
	    if(by2 > clipTop && by1 < clipTop)
	    {
		frameBuffer.setClip(bx1, by1, bx2 - bx1, clipTop - by1);
		frames[frameId].draw(frameBuffer, tx, ty, frameOfsX, transform, trf);
	    }
	    if(by1 < clipBottom && by2 > clipBottom)
	    {
		frameBuffer.setClip(bx1, clipBottom, bx2 - bx1, by2 - clipBottom);
		frames[frameId].draw(frameBuffer, tx, ty, frameOfsX, transform, trf);
	    }
	    if(bx2 > clipLeft && bx1 < clipLeft)
	    {
		frameBuffer.setClip(bx1, by1, clipLeft - bx1, by2 - by1);
		frames[frameId].draw(frameBuffer, tx, ty, frameOfsX, transform, trf);
	    }
	    if(bx1 < clipRight && bx2 > clipRight)
	    {
		frameBuffer.setClip(clipRight, by1, bx2 - clipRight, by2 - by1);
		frames[frameId].draw(frameBuffer, tx, ty, frameOfsX, transform, trf);
	    }
	}
	else
	{
	   frameBuffer.setClip(x, y, clipW, clipH);
	   frames[frameId].draw(frameBuffer, tx, ty, frameOfsX, transform, trf);
	}
    }
}

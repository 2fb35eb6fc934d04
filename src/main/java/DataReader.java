/*
 * Keeps the engine's shared state in static fields, with the routines that work on it:
 * little-endian resource reading, the map and its tile cache, the camera, three layer buffers and
 * the boxes and text drawn into them, and the text slots with their glyph widths. Each frame, tick
 * sets the sprite window and eases the camera, then hands over to GameScript. setScene clears the
 * selected layer and copies the visible part of the tile cache into it, the draw calls paint over
 * it, and drawScene copies out the layer that flushLayer chose. resetMap must follow any change of
 * tile size, map size or margins.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/* The engine's state and routines: resources, frame loop, layers, drawing, map, camera and text */
public class DataReader
{
    public static int screenWidth;
    public static int screenHeight;
    public static int orientation;
    public static int[] variables;
    public static int currentState;
    public static int keyResetMask;
    public static boolean paused;
    public static boolean wasPaused;
    public static boolean loading;
    public static boolean loadRequested;
    public static boolean progressEnabled;
    public static int progress;
    public static int frameMask;
    public static int handlerAddress;
    public static int lastHashA;
    public static int lastHashB;
    public static int uiFlag;
    public static int animValue;
    public static int exitCode;
    public static boolean dialogDirty;
    public static boolean needsDraw;
    public static boolean sceneActive;
    public static boolean effectsDisabled;
    public static int currentIndex;
    public static int stackTop;
    public static int[] callStack = new int[96];

    public static SpriteSet spriteSet;
    public static SpriteEntry[] spriteEntries;
    public static SpriteFrame backgroundFrame;
    public static SpriteFrame overlayFrame;
    public static int overlayWidth;
    public static PixelBuffer levelCache;
    public static boolean drawPending;
    public static boolean fullRedraw;
    public static int backR;
    public static int backG;
    public static int backB;
    public static int fillR;
    public static int fillG;
    public static int fillB;
    public static int effectX;
    public static int effectY;
    public static int effectWidth;
    public static int effectHeight;
    public static int innerLeft;
    public static int innerTop;
    public static int innerRight;
    public static int innerBottom;

    public static int marginLeft;
    public static int marginTop;
    public static int marginRight;
    public static int marginBottom;
    public static int viewWidth;
    public static int viewHeight;
    public static int viewSpanX;
    public static int viewSpanY;
    public static int halfSpanX;
    public static int halfSpanY;
    public static int scrollLimitX;
    public static int scrollLimitY;
    public static int visibleCols;
    public static int visibleRows;
    public static int bufferCols;
    public static int bufferRows;
    public static int bufferWidth;
    public static int bufferHeight;
    public static int halfViewWidth;
    public static int halfViewHeight;
    public static int halfWFixed;
    public static int halfHFixed;
    public static int viewX;
    public static int viewY;
    /**
     * The view's centre in map pixels times 128, so the low 7 bits are a fraction of a pixel;
     * targetX and targetY use the same units.
     */
    public static int cameraX;
    public static int cameraY;
    public static int targetX;
    public static int targetY;
    public static int camVelX;
    public static int camVelY;
    public static int cameraMode;

    public static boolean backgroundless;
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    public static int mapCols;
    public static int mapRows;
    public static int mapWidth;
    public static int mapHeight;
    public static int defaultX;
    public static int defaultY;
    public static byte[] walkMap;
    public static int walkLength;

    public static byte[] textData;
    public static char[] textBuffer;
    /**
     * Slot i of the text spans textOffsets[i] up to textOffsets[i + 1], and that span is the
     * slot's room.
     */
    public static int[] textOffsets;
    /**
     * -1 marks a slot whose width must be measured again.
     */
    public static int[] textWidths;
    public static int lineHeight = 10;

    private static PixelBuffer[] layers = new PixelBuffer[3];
    private static int drawLayer;
    private static int shownLayer;
    private static int cacheCol;
    private static int cacheRow;

    public static InputStream openStream(String name)
    {
	// A missing resource gives null, so a caller's first read throws and ends in its own catch.
	return DataReader.class.getResourceAsStream(name);
    }

    public static int readShort(InputStream is) throws IOException
    {
	// Little-endian: the bytes 0x34 then 0x12 give 0x1234, and a stream that ends before the
	// second byte makes high -1 and throws.
	int low = is.read();
	int high = is.read();
	if(high < 0)
	    throw new IOException();
	return low | high << 8;
    }

    public static int readInt(InputStream is) throws IOException
    {
	// Java evaluates the left call first, so the first two bytes are the low half: 28 00 00 00
	// reads as 40.
	return readShort(is) | readShort(is) << 16;
    }

    public static void readFully(InputStream is, byte[] b, int off, int len) throws IOException
    {
	// read may return fewer bytes than asked, so it is repeated until len is filled; an end of
	// stream before that throws.
	while(len > 0)
	{
	    int n = is.read(b, off, len);
	    if(n < 0)
		throw new IOException();
	    off += n;
	    len -= n;
	}
    }

    /* A new game: the empty map of a scene without background */
    public static void init()
    {
	// backgroundless makes resetMap allocate a zeroed 100 by 100 walk map.
	backgroundless = true;
	mapCols = 100;
	mapRows = 100;
	resetMap();
    }

    public static void update()
    {
	GameScript.runFrame();
    }

    /* The start of a frame: the window, the camera, then the layer to draw into */
    public static void tick()
    {
	innerLeft = effectX;
	innerTop = effectY;
	innerRight = effectX + effectWidth;
	innerBottom = effectY + effectHeight;
	// Camera modes 1 and 5 leave the camera where it is; the others close a quarter of the
	// distance to the target each frame.
	if(cameraMode != 1 && cameraMode != 5)
	{
	    camVelX = cameraStep(targetX - cameraX);
	    camVelY = cameraStep(targetY - cameraY);
	    cameraX += camVelX;
	    cameraY += camVelY;
	}
	// The subtraction binds before the shift: with cameraX 12800 (100 px) and halfWFixed 10240 (80
	// px) the view's left edge is 2560 >> 7 = 20, and it never goes below 0.
	viewX = Math.max(cameraX - halfWFixed >> 7, 0);
	viewY = Math.max(cameraY - halfHFixed >> 7, 0);
	GameScript.switchScene(GameView.surface, false);
    }

    /**
     * Rounds toward zero but moves at least one unit, so the camera reaches the target exactly: 10
     * gives 2, 3 gives 1, -3 gives -1.
     */
    private static int cameraStep(int distance)
    {
	if(distance == 0)
	    return 0;
	int step = distance / 4;
	if(step == 0)
	    step = distance > 0 ? 1 : -1;
	return step;
    }

    public static void selectLayer(int n)
    {
	// Chooses which of the three layers setScene and the draw calls write into; n must be 0 to 2.
	drawLayer = n;
    }

    public static void setScene(PixelBuffer canvas, SpriteSet set)
    {
	spriteSet = set;
	PixelBuffer layer = layers[drawLayer];
	// A layer is reused while the canvas size stays the same; otherwise a new one replaces it.
	if(layer == null || layer.width != canvas.width || layer.height != canvas.height)
	    layers[drawLayer] = layer = new PixelBuffer(canvas.width, canvas.height);
	clearLayer(layer);
	if(backgroundFrame == null)
	    return;
	// The cache is one tile wider and taller than the view, so it is redrawn only when the view's
	// first tile changes, and in between scrolling only shifts srcX and srcY: with 16-pixel tiles,
	// viewX 37 keeps cacheCol 2 and gives srcX 5.
	if(levelCache == null || viewX / tileWidth != cacheCol || viewY / tileHeight != cacheRow)
	    reloadView();
	int srcX = viewX - cacheCol * tileWidth;
	int srcY = viewY - cacheRow * tileHeight;
	// Columns and rows past the map's right or bottom edge are not copied, and the copy lands
	// inside the margins.
	int w = Math.min(viewWidth, mapWidth - viewX);
	for(int y = 0; y < Math.min(viewHeight, mapHeight - viewY); y++)
	    System.arraycopy(levelCache.pixels, (srcY + y) * levelCache.width + srcX, layer.pixels, (marginTop + y) * layer.width + marginLeft, w);
    }

    public static void flushLayer(int n)
    {
	// drawScene shows this layer next; drawPending stays set until it has.
	shownLayer = n;
	drawPending = true;
    }

    public static void drawScene(PixelBuffer surface)
    {
	// The min keeps the copy inside both arrays when the layer and the surface differ in size.
	PixelBuffer layer = layers[shownLayer];
	if(layer != null)
	    System.arraycopy(layer.pixels, 0, surface.pixels, 0, Math.min(layer.pixels.length, surface.pixels.length));
	// The overlay is copied unblended over the whole surface at 0, 0, and its transparent pixels
	// leave the scene showing through.
	if(overlayWidth > 0)
	{
	    surface.setClip(0, 0, surface.width, surface.height);
	    overlayFrame.draw(surface, 0, 0, 0, 0, false);
	}
	drawPending = false;
    }

    /* Drops the key events of slots first..last that the frame's scripts did not take */
    public static void clearSlots(int first, int last)
    {
	for(int i = first; i <= last; i++)
	{
	    GameView.slotFlags[i] = 0;
	    GameView.slotMarks[i] = 0;
	}
    }

    /* The view was resized */
    public static void rebuildLayers()
    {
	// Dropping the cache makes the next setScene redraw it for the new geometry.
	levelCache = null;
	for(int i = 0; i < layers.length; i++)
	    layers[i] = new PixelBuffer(screenWidth, screenHeight);
    }

    /* A new level */
    public static void clearLayers()
    {
	// Keeps the buffers and only refills them, while the dropped cache is redrawn for the new map
	// by the next setScene.
	levelCache = null;
	for(int i = 0; i < layers.length; i++)
	    if(layers[i] != null)
		clearLayer(layers[i]);
    }

    private static void clearLayer(PixelBuffer layer)
    {
	// Full opacity and no tint make fillRect write the back colour unblended; these blend settings
	// also stay in force for the draws that follow.
	SpriteFrame.setBlend(100, 0);
	layer.setColor(backR, backG, backB);
	layer.setClip(0, 0, layer.width, layer.height);
	layer.fillRect(0, 0, layer.width, layer.height);
    }

    public static void drawFrame(boolean fixed, int sprite, int x, int y)
    {
	SpriteSet.altMode = fixed;
	spriteSet.draw(layers[drawLayer], sprite, x, y, true);
    }

    /* 6 outline and 7 filled rectangle in the fill colour, 8 the window sprites stay out of, 11 filled in the back colour */
    public static void drawEffectRaw(boolean fixed, int type, int x, int y, int w, int h)
    {
	// Type 8 draws nothing: it stores the window that the next tick turns into innerLeft to
	// innerBottom, moved by the margins into screen space unless fixed.
	if(type == 8)
	{
	    effectX = fixed ? x : x + marginLeft;
	    effectY = fixed ? y : y + marginTop;
	    effectWidth = w;
	    effectHeight = h;
	    return;
	}
	if(type == 11)
	    layers[drawLayer].setColor(backR, backG, backB);
	else
	    layers[drawLayer].setColor(fillR, fillG, fillB);
	// A thickness of h fills the box; type 6 gets a 1-pixel outline.
	drawBox(fixed, x, y, w, h, type == 6 ? 1 : h);
    }

    /* 3 text, 4 text tinted in color, 5 a box wRule x hRule */
    public static void drawShapeRaw(boolean fixed, int type, int x, int y, int wRule, int hRule, int value, int color)
    {
	if(type == 5)
	{
	    // setColor keeps the low 8 bits of each part, so 0x123456 gives red 0x12, green 0x34 and
	    // blue 0x56 without masking here.
	    layers[drawLayer].setColor(color >> 16, color >> 8, color);
	    // Any bit above the low 4 of value fills the box; otherwise those bits are the border's
	    // thickness, so 0x03 draws a 3-pixel outline and 0 draws nothing, as every edge is 0
	    // thick.
	    drawBox(fixed, x, y, wRule, hRule, (value >> 4) != 0 ? hRule : value & 15);
	    return;
	}
	// The tint is saved and put back at the end, so type 4's colour tints only this text while the
	// opacity stays as it was.
	int tint = SpriteFrame.tint;
	if(type == 4)
	    SpriteFrame.setBlend(SpriteFrame.alpha, color);
	SpriteSet.altMode = fixed;
	// The text is centred on x, y, and wRule and hRule scale only that centring, not the glyphs:
	// two lines of height 10 with hRule 1 start at y - 10.
	int top = y - textHeight(value) * hRule / 2;
	// A text ends at its slot's end or at its first 0, and a '|' starts a new line.
	int end = textOffsets[value + 1];
	// After the inner loop stops on a '|', this loop's pos++ steps past it to the next line.
	for(int pos = textOffsets[value]; pos < end && textBuffer[pos] != 0; pos++)
	{
	    int left = x - lineWidth(pos, end) * wRule / 2;
	    for(; pos < end && textBuffer[pos] != 0 && textBuffer[pos] != '|'; pos++)
	    {
		SpriteEntry glyph = glyph(textBuffer[pos]);
		if(glyph != null)
		{
		    glyph.set.draw(layers[drawLayer], glyph.id, left, top, true);
		    // Characters without a glyph draw nothing and take no room.
		    left += glyph.set.getFrameWidth(glyph.id);
		}
	    }
	    top += lineHeight;
	    if(pos == end || textBuffer[pos] == 0)
		break;
	}
	SpriteFrame.setBlend(SpriteFrame.alpha, tint);
    }

    private static void drawBox(boolean fixed, int x, int y, int w, int h, int thick)
    {
	// Fixed boxes are in screen coordinates clipped to the screen; others are in view coordinates,
	// moved by the margins and clipped to the view.
	PixelBuffer layer = layers[drawLayer];
	if(fixed)
	    layer.setClip(0, 0, screenWidth, screenHeight);
	else
	{
	    layer.setClip(marginLeft, marginTop, viewWidth, viewHeight);
	    x += marginLeft;
	    y += marginTop;
	}
	// A border that would meet itself is drawn as one filled rectangle: w 10 with thickness 5
	// fills.
	if(2 * thick >= w || 2 * thick >= h)
	{
	    layer.fillRect(x, y, w, h);
	    return;
	}
	// The side strips run only between the top and bottom strips, so no pixel is blended twice
	// when the opacity is below 100.
	layer.fillRect(x, y, w, thick);
	layer.fillRect(x, y + h - thick, w, thick);
	layer.fillRect(x, y + thick, thick, h - 2 * thick);
	layer.fillRect(x + w - thick, y + thick, thick, h - 2 * thick);
    }

    /* Reads /<name>.map from cell firstCol, firstRow on */
    public static boolean loadMap(String name, int firstCol, int firstRow)
    {
	try
	{
	    // The file holds the tile width and height as bytes, then columns, rows and the default
	    // position as little-endian shorts, then one byte a cell, row by row; a missing file
	    // throws here and the method returns false.
	    InputStream is = openStream("/" + name + ".map");
	    tileWidth = is.read();
	    tileHeight = is.read();
	    int cols = readShort(is);
	    int rows = readShort(is);
	    defaultX = readShort(is);
	    defaultY = readShort(is);
	    // Only cells from firstCol, firstRow on are kept, so the map shrinks by those counts.
	    mapCols = cols - firstCol;
	    mapRows = rows - firstRow;
	    walkMap = new byte[mapCols * mapRows];
	    // Skips the first firstRow rows and the first firstCol cells of the next one; with 30
	    // columns and firstCol 2, each row then reads 28 cells and skips the 2 that open the next
	    // row.
	    is.skip(firstRow * cols + firstCol);
	    for(int row = 0; row < mapRows; row++)
	    {
		readFully(is, walkMap, row * mapCols, mapCols);
		is.skip(firstCol);
	    }
	    is.close();
	    return true;
	}
	catch(Exception e)
	{
	    // A failure partway leaves the fields read so far changed.
	    return false;
	}
    }

    /* The map's size and the view's geometry from the current margins */
    public static void resetMap()
    {
	walkLength = mapCols * mapRows;
	if(backgroundless)
	    walkMap = new byte[walkLength];
	mapWidth = mapCols * tileWidth;
	mapHeight = mapRows * tileHeight;
	viewWidth = screenWidth - marginLeft - marginRight;
	viewHeight = screenHeight - marginTop - marginBottom;
	// A view that is not a whole number of tiles is widened by one tile: 168 pixels with 16-pixel
	// tiles gives 184, so visibleCols is 11 rather than 10.
	viewSpanX = viewWidth % tileWidth == 0 ? viewWidth : viewWidth + tileWidth;
	viewSpanY = viewHeight % tileHeight == 0 ? viewHeight : viewHeight + tileHeight;
	// Half the view in the camera's units; scrollLimitX is the largest camera centre that keeps
	// the view inside the map: a 480-pixel map and a 160-pixel view give 10240 and 51200, that is
	// 80 and 400 pixels.
	halfSpanX = viewWidth << 6;
	scrollLimitX = (mapWidth << 7) - halfSpanX;
	halfSpanY = viewHeight << 6;
	scrollLimitY = (mapHeight << 7) - halfSpanY;
	visibleCols = viewSpanX / tileWidth;
	visibleRows = viewSpanY / tileHeight;
	// The spare row and column hold the partly shown tile at any scroll offset.
	bufferCols = visibleCols + 1;
	bufferRows = visibleRows + 1;
	bufferWidth = bufferCols * tileWidth;
	bufferHeight = bufferRows * tileHeight;
	halfViewWidth = viewWidth >> 1;
	halfViewHeight = viewHeight >> 1;
	// The half is rounded down to whole pixels first, so for an odd view width halfWFixed is 64
	// less than halfSpanX: 161 gives 10240 against 10304.
	halfWFixed = halfViewWidth << 7;
	halfHFixed = halfViewHeight << 7;
    }

    /* Keeps the camera's target where the view stays within the map */
    public static void centerCamera()
    {
	// On a map narrower than the view scrollLimitX is below halfSpanX, and the second test then
	// sets the target to halfSpanX.
	if(targetX > scrollLimitX)
	    targetX = scrollLimitX;
	if(targetX < halfSpanX)
	    targetX = halfSpanX;
	if(targetY > scrollLimitY)
	    targetY = scrollLimitY;
	if(targetY < halfSpanY)
	    targetY = halfSpanY;
    }

    /* Draws the background's tiles from the view's first tile on into the tile cache */
    public static void reloadView()
    {
	if(backgroundFrame == null)
	    return;
	if(levelCache == null || levelCache.width != bufferWidth || levelCache.height != bufferHeight)
	    levelCache = new PixelBuffer(bufferWidth, bufferHeight);
	cacheCol = viewX / tileWidth;
	cacheRow = viewY / tileHeight;
	// Cells beyond the map's last row or column are not drawn.
	for(int row = 0; row < bufferRows && cacheRow + row < mapRows; row++)
	{
	    for(int col = 0; col < bufferCols && cacheCol + col < mapCols; col++)
	    {
		// Each cell's byte, 0 to 255, picks a tile from the background drawn as one row of tiles:
		// tile n starts at column n * tileWidth, and the clip keeps the draw to this one cell.
		int tile = walkMap[(cacheRow + row) * mapCols + cacheCol + col] & 255;
		levelCache.setClip(col * tileWidth, row * tileHeight, tileWidth, tileHeight);
		backgroundFrame.draw(levelCache, col * tileWidth, row * tileHeight, tile * tileWidth, 0, false);
	    }
	}
    }

    /* One string a line; a line's length is the room of its slot */
    public static void loadText(String name)
    {
	try
	{
	    // Carriage returns are dropped, so lines may end either way.
	    InputStream is = openStream(name);
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    for(int b = is.read(); b >= 0; b = is.read())
		if(b != '\r')
		    out.write(b);
	    is.close();
	    textData = out.toByteArray();
	}
	catch(Exception e)
	{
	    // A file that cannot be read leaves the previous text in place.
	    return;
	}
	int count = 0;
	// Every newline ends a slot, and a last line without one adds a slot, so A newline B gives 2
	// slots with or without a final newline.
	for(int i = 0; i < textData.length; i++)
	    if(textData[i] == '\n' || i == textData.length - 1)
		count++;
	textBuffer = new char[textData.length];
	textOffsets = new int[count + 1];
	textWidths = new int[count];
	count = 0;
	// Newlines are left out of textBuffer, so each one shifts the later characters and offsets
	// back by one: A newline B gives the buffer AB and offsets 0, 1, 2; bytes become chars 0 to
	// 255.
	for(int i = 0; i < textData.length; i++)
	{
	    if(textData[i] == '\n')
		textOffsets[++count] = i + 1 - count;
	    else
		textBuffer[i - count] = (char)(textData[i] & 255);
	}
	textOffsets[textWidths.length] = textData.length - count;
	for(int i = 0; i < textWidths.length; i++)
	    textWidths[i] = -1;
    }

    public static String textAt(int i)
    {
	return new String(textBuffer, textOffsets[i], textLength(i));
    }

    public static int textLength(int i)
    {
	int pos = textOffsets[i];
	while(pos < textOffsets[i + 1] && textBuffer[pos] != 0)
	    pos++;
	return pos - textOffsets[i];
    }

    /* Writes s into slot i, cut at the slot's end */
    public static void setText(int i, String s)
    {
	// The whole slot is written: a shorter s is padded with 0, which ends the text, and a longer
	// one is cut, so a 5-character slot given HI holds H, I, 0, 0, 0.
	for(int k = 0; textOffsets[i] + k < textOffsets[i + 1]; k++)
	    textBuffer[textOffsets[i] + k] = k < s.length() ? s.charAt(k) : 0;
	textWidths[i] = -1;
    }

    public static void setChar(int i, int pos, char ch)
    {
	// A position outside the slot is ignored, though the width is still marked for measuring.
	if(pos >= 0 && textOffsets[i] + pos < textOffsets[i + 1])
	    textBuffer[textOffsets[i] + pos] = ch;
	textWidths[i] = -1;
    }

    /* 1 when text a from character from matches text b as far as width pixels hold it (all when width <= 0) */
    public static int textCompare(int from, int a, int b, int width)
    {
	// Sums the widths of b's glyphs; the character that takes the sum past width stops the walk
	// before it is compared, so with 6-pixel glyphs and width 14 only two characters are compared.
	// A mismatch, or text a ending first, gives 0, and an empty b gives 1.
	int used = 0;
	for(int k = 0; k < textLength(b); k++)
	{
	    char ch = textBuffer[textOffsets[b] + k];
	    SpriteEntry glyph = glyph(ch);
	    if(glyph != null)
		used += glyph.set.getFrameWidth(glyph.id);
	    if(width > 0 && used > width)
		break;
	    if(from + k >= textLength(a) || textBuffer[textOffsets[a] + from + k] != ch)
		return 0;
	}
	return 1;
    }

    /* The widest line of text i in pixels, kept in textWidths[i] */
    public static int textWidth(int i)
    {
	// Measured once and kept until setText, setChar or freeEntries marks it -1 again.
	if(textWidths[i] < 0)
	{
	    int widest = 0;
	    int end = textOffsets[i] + textLength(i);
	    for(int pos = textOffsets[i]; pos < end; pos++)
	    {
		widest = Math.max(widest, lineWidth(pos, end));
		// Skips to the line's '|', which the loop's pos++ then passes.
		while(pos < end && textBuffer[pos] != '|')
		    pos++;
	    }
	    textWidths[i] = widest;
	}
	return textWidths[i];
    }

    public static int textHeight(int i)
    {
	// One line more than the count of '|', so an empty text is still one line high.
	int lines = 1;
	for(int pos = textOffsets[i]; pos < textOffsets[i] + textLength(i); pos++)
	    if(textBuffer[pos] == '|')
		lines++;
	return lines * lineHeight;
    }

    private static int lineWidth(int pos, int end)
    {
	int width = 0;
	for(; pos < end && textBuffer[pos] != 0 && textBuffer[pos] != '|'; pos++)
	{
	    SpriteEntry glyph = glyph(textBuffer[pos]);
	    if(glyph != null)
		width += glyph.set.getFrameWidth(glyph.id);
	}
	return width;
    }

    private static SpriteEntry glyph(char ch)
    {
	// The glyph table starts at the space, so 'A' (65) is entry 33; control characters, characters
	// past the table and a missing table give null.
	if(spriteEntries == null || ch < 32 || ch - 32 >= spriteEntries.length)
	    return null;
	return spriteEntries[ch - 32];
    }

    /* Drops the glyphs of the previous sheet; the texts are measured again */
    public static void freeEntries()
    {
	// The array keeps its length and is emptied in place, so glyph gives null until new entries
	// are put in.
	if(spriteEntries != null)
	    for(int i = 0; i < spriteEntries.length; i++)
		spriteEntries[i] = null;
	if(textWidths != null)
	    for(int i = 0; i < textWidths.length; i++)
		textWidths[i] = -1;
    }
}

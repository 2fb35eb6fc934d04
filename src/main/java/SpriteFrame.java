import java.io.InputStream;

/* One decoded image: an uncompressed 24-bit Windows BMP */
public final class SpriteFrame
{
    static int alpha = 100;
    static int tint;
    private int width;
    private int height;
    private int[] data;

    /* Pixels FF00FF are transparent when keyed; an image that cannot be read is 0 wide */
    public static SpriteFrame load(String name, boolean keyed)
    {
	SpriteFrame frame = new SpriteFrame();
	try
	{
	    InputStream is = DataReader.openStream(name);
	    // Skips to byte 10, the pixel data's offset. Then it skips 4 to reach the width and height
	    // at 18 and 22, which leaves it at byte 26.
	    is.skip(10);
	    int offset = DataReader.readInt(is);
	    is.skip(4);
	    int w = DataReader.readInt(is);
	    int h = DataReader.readInt(is);
	    is.skip(offset - 26);
	    int[] data = new int[w * h];
	    // Rows are padded to 4 bytes: width 5 takes 15 bytes, padded to 16.
	    byte[] row = new byte[(w * 3 + 3) & ~3];
	    // Rows are stored bottom-up.
	    for(int y = h - 1; y >= 0; y--)
	    {
		DataReader.readFully(is, row, 0, row.length);
		for(int x = 0; x < w; x++)
		{
		    // Each pixel is stored as blue, green, red.
		    int rgb = (row[x * 3 + 2] & 255) << 16 | (row[x * 3 + 1] & 255) << 8 | row[x * 3] & 255;
		    // 0 marks transparency. Opaque pixels carry 0xff000000, so black stays distinct from
		    // 0.
		    data[y * w + x] = keyed && rgb == 0xff00ff ? 0 : 0xff000000 | rgb;
		}
	    }
	    is.close();
	    frame.data = data;
	    frame.width = w;
	    frame.height = h;
	}
	catch(Exception e)
	{
	}
	return frame;
    }

    public int getWidth()
    {
	return width;
    }

    /* The opacity in % and the tint colour (0 none) of the draws with trf */
    public static void setBlend(int opacity, int color)
    {
	alpha = opacity;
	tint = color;
    }

    static int blend(int src, int dst, int a)
    {
	// With a at 50, a source of 200 over 100 gives 150.
	if(a >= 100)
	    return src & 0xffffff;
	int r = ((src >> 16 & 255) * a + (dst >> 16 & 255) * (100 - a)) / 100;
	int g = ((src >> 8 & 255) * a + (dst >> 8 & 255) * (100 - a)) / 100;
	int b = ((src & 255) * a + (dst & 255) * (100 - a)) / 100;
	return r << 16 | g << 8 | b;
    }

    /* Copies columns from srcX into the buffer's clip; x/y is the right/bottom edge when mirrored by transform bit 0/1 */
    public void draw(PixelBuffer buffer, int x, int y, int srcX, int transform, boolean trf)
    {
	for(int dy = buffer.clipTop; dy < buffer.clipBottom; dy++)
	{
	    // When mirrored, source rows count down from y - 1, so y is one past the bottom edge.
	    int sy = (transform & 2) != 0 ? y - 1 - dy : dy - y;
	    if(sy < 0 || sy >= height)
		continue;
	    for(int dx = buffer.clipLeft; dx < buffer.clipRight; dx++)
	    {
		int sx = srcX + ((transform & 1) != 0 ? x - 1 - dx : dx - x);
		if(sx < 0 || sx >= width || data[sy * width + sx] == 0)
		    continue;
		int i = dy * buffer.width + dx;
		if(!trf)
		    buffer.pixels[i] = data[sy * width + sx] & 0xffffff;
		else
		    buffer.pixels[i] = blend(tint != 0 ? tint : data[sy * width + sx], buffer.pixels[i], alpha);
	    }
	}
    }
}

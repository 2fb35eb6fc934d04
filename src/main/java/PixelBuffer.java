/* A picture in memory: one 0xRRGGBB int a pixel, drawn into within a clip rectangle */
public final class PixelBuffer
{
    public int width;
    public int height;
    public int[] pixels;
    public int[] rotated;
    public int color;
    int clipLeft;
    int clipTop;
    int clipRight;
    int clipBottom;

    public PixelBuffer(int w, int h)
    {
	width = w;
	height = h;
	pixels = new int[w * h];
	setClip(0, 0, w, h);
    }

    public void setColor(int r, int g, int b)
    {
	// Each channel is masked, so callers may pass values like color >> 8.
	color = (r & 255) << 16 | (g & 255) << 8 | b & 255;
    }

    /**
     * Clamped to the buffer. A clip with right <= left or bottom <= top draws nothing.
     */
    public void setClip(int x, int y, int w, int h)
    {
	clipLeft = Math.max(x, 0);
	clipTop = Math.max(y, 0);
	clipRight = Math.min(x + w, width);
	clipBottom = Math.min(y + h, height);
    }

    /* Fills with the colour at the opacity that SpriteFrame.setBlend set */
    public void fillRect(int x, int y, int w, int h)
    {
	int right = Math.min(x + w, clipRight);
	int bottom = Math.min(y + h, clipBottom);
	for(int row = Math.max(y, clipTop); row < bottom; row++)
	{
	    // The opacity is SpriteFrame.alpha; the tint is not used here.
	    for(int i = row * width + Math.max(x, clipLeft); i < row * width + right; i++)
		pixels[i] = SpriteFrame.blend(color, pixels[i], SpriteFrame.alpha);
	}
    }
}

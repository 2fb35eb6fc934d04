/* A sprite that a script leaves standing in the world (op 63/125), drawn in depth order */
public final class ScriptSprite
{
    public int boundLeft;
    public int boundRight;
    public int boundTop;
    public int boundBottom;
    public int drawX;
    public int drawY;
    public int frameId;
    public int depthTop;
    public int opacity;
    public int tint;
    public boolean skipFrame;

    /**
     * opacity and tint start at 0 and skipFrame at false until they are set.
     */
    public ScriptSprite(int boundLeft, int boundRight, int boundTop, int boundBottom, int drawX, int drawY, int frameId, int depthTop)
    {
	this.boundLeft = boundLeft;
	this.boundRight = boundRight;
	this.boundTop = boundTop;
	this.boundBottom = boundBottom;
	this.drawX = drawX;
	this.drawY = drawY;
	this.frameId = frameId;
	this.depthTop = depthTop;
    }
}

/* One glyph of the game's font: a sprite of a sheet */
public final class SpriteEntry
{
    public SpriteSet set;
    public int id;

    public SpriteEntry(SpriteSet set, int id)
    {
	this.set = set;
	this.id = id;
    }
}


public final class Tile
{

    public byte category;
    public byte typeA;
    public byte typeB;
    public byte rank;
    public byte slot;
    public byte variant;
    public long value;
    public boolean dirty;

    public Tile(byte cat, byte tA, byte tB, byte r, byte s)
    {
        category = cat;
        typeA = tA;
        typeB = tB;
        rank = r;
        slot = s;
    }

    public static Tile find(byte tA, byte tB)
    {
        if(Game.itemTypes != null && Game.itemTypes.size() > 0)
        {
            for(int i = 0; i < Game.itemTypes.size(); i++)
                if(((Tile)Game.itemTypes.elementAt(i)).typeA == tA && ((Tile)Game.itemTypes.elementAt(i)).typeB == tB)
                    return (Tile)Game.itemTypes.elementAt(i);
        }
        return null;
    }
}

package unnamed;

public final class ItemType
{

    public byte category;
    public byte typeA;
    public byte typeB;
    public byte rank;
    public byte slot;
    public byte variant;
    public long value;
    public boolean dirty;

    public ItemType(byte cat, byte tA, byte tB, byte r, byte s)
    {
        category = cat;
        typeA = tA;
        typeB = tB;
        rank = r;
        slot = s;
    }

    public static ItemType find(byte tA, byte tB)
    {
        if(Game.itemTypes != null && Game.itemTypes.size() > 0)
        {
            for(int i = 0; i < Game.itemTypes.size(); i++)
                if(((ItemType)Game.itemTypes.elementAt(i)).typeA == tA && ((ItemType)Game.itemTypes.elementAt(i)).typeB == tB)
                    return (ItemType)Game.itemTypes.elementAt(i);
        }
        return null;
    }
}

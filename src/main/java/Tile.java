
/**
 * A record of byte attributes; the constructor leaves variant, value and dirty at 0 and false.
 */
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

    /**
     * Scans Device.markers in order and returns the first Tile whose typeA and typeB both match;
     * it returns null if markers is null, empty or has no match.
     */
    public static Tile find(byte tA, byte tB)
    {
        if(Device.markers != null && Device.markers.size() > 0)
        {
            for(int i = 0; i < Device.markers.size(); i++)
                if(((Tile)Device.markers.elementAt(i)).typeA == tA && ((Tile)Device.markers.elementAt(i)).typeB == tB)
                    return (Tile)Device.markers.elementAt(i);
        }
        return null;
    }
}

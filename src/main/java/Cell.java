/**
 * One map cell of Device.cells: ground and overlay tile numbers, the tile object standing on it,
 * the decorations drawn below and above units (indices into Device.decorations, -1 = free) and the
 * movable units (debris, map objects) that lie on it.
 */
public final class Cell
{
    public int ground;
    public int overlay;
    public MapObject2 content;
    public int[] lowerDecor;
    public int[] upperDecor;
    public Unit[] units;
}

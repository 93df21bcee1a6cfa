/**
 * A placed object on the map, drawn either from an Animation or from one frame of a Sprite,
 * holding its position, group and source size in columns and rows. Each constructor adds the new
 * object to Device.objects when that list exists, and countInCell scans that same list by 30-unit
 * cells.
 */
public final class MapObject {

    public Sprite source;
    public int x;
    public int y;
    public int group;
    public byte kind;
    public boolean fixed;
    public int sourceCols;
    public int sourceRows;
    public Animation anchor;

    public MapObject(Animation anchor, int x, int y, int group, boolean fixed) {
        this.anchor = anchor;
        this.x = x;
        this.y = y;
        this.group = group;
        this.fixed = fixed;
        this.sourceCols = this.anchor.width;
        this.sourceRows = this.anchor.height;
        if (Device.objects != null) {
            Device.objects.addElement(this);
        }
    }

    public MapObject(Sprite source, byte kind, int x, int y, int group) {
        this.source = source;
        this.x = x;
        this.y = y;
        this.group = group;
        this.kind = kind;
        this.fixed = false;
        this.sourceCols = this.source.frameWidth;
        this.sourceRows = this.source.frameHeight;
        if (Device.objects != null) {
            Device.objects.addElement(this);
        }
    }

    public static byte countInCell(byte cellX, byte cellY) {
        byte count = 0;
        if (Device.objects != null) {
            for (int i = 0; i < Device.objects.size(); ++i) {
                // Integer division maps coordinates to cells, so x 65 lands in cell 2; negative
                // values truncate toward zero and share cell 0 with 0 to 29.
                if (((MapObject) Device.objects.elementAt(i)).x / 30 == cellX && ((MapObject) Device.objects.elementAt(i)).y / 30 == cellY) {
                    ++count;
                }
            }
        }
        return count;
    }
}

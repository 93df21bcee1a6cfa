/*
 * Map objects that are drawn either from a sprite frame or from an animation tile, placed relative
 * to the game camera. Each constructor adds the new entity to Game.mapEntities when that list
 * exists, so anything built before the list is created is never counted or tracked there. countAt
 * scans that shared list and counts entities whose position falls in a given 30-unit grid cell.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MapEntity {
    private Sprite sprite;
    public int x;
    public int y;
    public Animation tile;
    public int width;
    public int height;
    public int kind;
    public boolean flipped;
    private byte layer;
  
    /**
     * Sprite-backed entity; the layer byte becomes the sprite frame index at paint time, and width
     * and height come from the sprite's frame size.
     */
    public MapEntity(Sprite sprite, byte layer, int x, int y, int kind)
    {
        this.sprite = sprite;
        this.x = x;
        this.y = y;
        this.kind = kind;
        this.layer = layer;
        this.flipped = false;
        this.width = this.sprite.frameWidth;
        this.height = this.sprite.frameHeight;
        if (Game.mapEntities != null) {
            Game.mapEntities.addElement(this);
        }
    }
  
    /**
     * Animation-backed entity; its size is taken from the animation, and no layer or sprite is
     * set, so paint uses the tile branch.
     */
    public MapEntity(Animation animation, int x, int y, int kind, boolean flipped)
    {
        this.tile = animation;
        this.x = x;
        this.y = y;
        this.kind = kind;
        this.flipped = flipped;
        this.width = this.tile.width;
        this.height = this.tile.height;
        if (Game.mapEntities != null) {
            Game.mapEntities.addElement(this);
        }
    }
  
    public final void paint(Graphics g)
    {
        if (this.sprite != null)
        {
            // The frame index is set on every paint so the sprite shows this entity's layer frame
            // before drawing.
            this.sprite.frameIndex = this.layer;
            // Subtracting half the frame size makes x and y the sprite's centre rather than its
            // top-left corner.
            this.sprite.setDrawPosition(this.x - Game.cameraX - this.sprite.frameWidth / 2, this.y - Game.cameraY - this.sprite.frameHeight / 2);
            this.sprite.draw(g);
        }
        else if (this.tile != null)
        {
            // Unlike the sprite branch, the tile is painted at the camera-relative position with
            // no centring offset.
            this.tile.paintAt(g, this.x - Game.cameraX, this.y - Game.cameraY);
        }
    }
  
    /**
     * Cells come from integer division by 30, so an entity at x 65, y 10 lies in cell (2, 0) and
     * is counted for countAt(2, 0).
     */
    public static byte countAt(byte x, byte y)
    {
        byte count = 0;
        
        if (Game.mapEntities != null) {
            for (int i = 0; i < Game.mapEntities.size(); i++) {
                if ((((MapEntity)Game.mapEntities.elementAt(i)).x / 30 == x) && (((MapEntity)Game.mapEntities.elementAt(i)).y / 30 == y)) {
                    count = (byte)(count + 1);
                }
            }
        }
        return count;
    }
}

/*
 * Places a two-frame sprite at a random map position held in hundredths of a pixel and draws it
 * twice relative to the camera: once at its base and once shifted by an amount that grows with its
 * distance from the screen centre. The constructor retries the random pick to avoid overlapping
 * any marker already in activeMarkers, then calls applyTile. applyTile must run again after the
 * camera or position changes and before draw2.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Marker extends TileSprite
{
    /**
     * Percentage weight of the upper frame's shift in applyTile.
     */
    private int zoom = 100;
    /**
     * Position in hundredths of a pixel; the accessors pass these raw values.
     */
    private int screenX = 0, screenY = 0;
    /**
     * Not filled in this class; when non-null, the constructor tests overlap against each element.
     */
    public static Vector activeMarkers = null;
    private int drawX2, drawY2;
    private int offsetX, offsetY;

    public final int getTileX() { return this.screenX; }
    public final void setTileX(int x) { this.screenX = x; }
    public final int getTileY() { return this.screenY; }
    public final void setTileY(int y) { this.screenY = y; }

    public Marker(Sprite sprite)
    {
        super(sprite);
        // frameWidth and frameHeight are set by super before the overlap test reads them.
        screenX = 100 * GameCanvas.nextRandom(GameWorld.mapColumns * 30 + GameCanvas.menuIndex / 2 - 150);
        screenY = 100 * GameCanvas.nextRandom(GameWorld.mapRows * 30 + GameCanvas.menuEntries / 2 - 100);

        if (activeMarkers != null)
        {
            int retries = 1;
            // Up to 3000 checks; after that the last pick is kept even if it overlaps.
            int retryCount = 3000;
            while (retries == 1 && retryCount > 0)
            {
                retries = 0;
                retryCount--;
                for (int i = 0; i < activeMarkers.size(); ++i)
                {
                    // Overlap means within one frame width horizontally and one frame height
                    // vertically of another marker, in pixels.
                    if (Math.abs(this.screenX - ((Marker) activeMarkers.elementAt(i)).screenX) / 100 < this.frameWidth
                            && Math.abs(this.screenY - ((Marker) activeMarkers.elementAt(i)).screenY) / 100 < this.frameHeight)
                    {
                        retries = 1;
                        screenX = 100 * GameCanvas.nextRandom(GameWorld.mapColumns * 30 + GameCanvas.menuIndex / 2 - 150);
                        screenY = 100 * GameCanvas.nextRandom(GameWorld.mapRows * 30 + GameCanvas.menuEntries / 2 - 100);
                        break;
                    }
                }
            }
        }

        applyTile();
    }

    /**
     * Doesn't refresh the draw positions; call applyTile afterwards.
     */
    public final void setTile(int x, int y)
    {
        this.screenX = x;
        this.screenY = y;
    }

    public final void applyTile()
    {
        // the upper frame is shifted away from the screen centre, scaled by zoom
        float tileX = (float) (this.screenX / 100.0d + (float) (((float) (this.screenX / 100.0d) - GameWorld.cameraX - GameCanvas.menuIndex / 2 + this.frameWidth / 2) * this.zoom / (GameCanvas.menuIndex / 2) - this.zoom * 45 / 100.0d));
        float tileY = (float) (this.screenY / 100.0d + (float) (((float) (this.screenY / 100.0d) - GameWorld.cameraY - GameCanvas.menuEntries / 2 + this.frameHeight / 2) * this.zoom / (GameCanvas.menuEntries / 2) - this.zoom * 70 / 100.0d));

        // Example with zoom 100, screenX 30000, cameraX 200, menuIndex 240, frameWidth 20: (300 -
        // 200 - 120 + 10) * 100 / 120 - 45 = -53.3, so tileX is 246.7, drawX2 is 46 and offsetX is
        // 100.
        this.drawX2 = (int) (tileX - GameWorld.cameraX);
        this.drawY2 = (int) (tileY - GameWorld.cameraY);
        this.offsetX = this.screenX / 100 - GameWorld.cameraX;
        this.offsetY = this.screenY / 100 - GameWorld.cameraY;
    }

    public final void draw2(Graphics g)
    {
        // Frame 1 at the base position is drawn first, so frame 0 at the shifted position covers
        // it; frameIndex is left at 0.
        this.frameIndex = 1;
        setDrawPosition(offsetX, offsetY);
        draw(g);
        this.frameIndex = 0;
        setDrawPosition(this.drawX2, this.drawY2);
        draw(g);
    }

    /** Removes this marker from the activeMarkers Vector */
    public final synchronized void removeFromList()
    {
        activeMarkers.removeElement(this);
    }
}

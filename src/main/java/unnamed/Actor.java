/*
 * Holds a moving entity whose position is kept in tenths of a pixel (scaledX, scaledY), with a
 * tile index found by dividing the whole-pixel position by 30. move adds velocity to the scaled
 * position, recomputes the tile and raises a moved flag when the tile changes, which consumeMoved
 * reads and clears. paint and the screen test turn the scaled position back into pixels and
 * subtract the camera offset from Game. The sprite, width and height come from a Game sprite
 * picked by typeId at construction.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Actor {
    private Sprite sprite;
    public int scaledX;
    public int scaledY;
    protected byte typeId;
    protected byte frame;
    public byte tileX;
    public byte tileY;
    private byte lastTileX;
    private byte lastTileY;
    private boolean moved;
    public int velocityX;
    public int velocityY;
    public int speed;
    private int width;
    private int height;

    /**
     * startX and startY are pixels: startX 95 gives scaledX 950 and tileX 3. If typeId or
     * frameIndex is -1, or typeId is outside 0 to 5, sprite stays null and width and height stay
     * -1; the last case also prints the typeId.
     */
    public Actor(byte typeId, byte frameIndex, int startX, int startY) {
        this.typeId = typeId;
        this.frame = frameIndex;
        this.scaledX = startX * 10;
        this.scaledY = startY * 10;
        this.tileX = (byte)(startX / 30);
        this.tileY = (byte)(startY / 30);
        this.width = -1;
        this.height = -1;
        if(this.typeId != -1 && this.frame != -1) {
            if(this.typeId == 0) {
                this.sprite = Game.actorSprite0;
            }

            if(this.typeId == 1) {
                this.sprite = Game.actorSprite1;
            }

            if(this.typeId == 2) {
                this.sprite = Game.actorSprite2;
            }

            if(this.typeId == 3) {
                this.sprite = Game.actorSprite3;
            }

            if(this.typeId == 4) {
                this.sprite = Game.actorSprite4;
            }

            if(this.typeId == 5) {
                this.sprite = Game.actorSprite5;
            }

            if(this.sprite != null) {
                this.width = this.sprite.frameWidth;
                this.height = this.sprite.frameHeight;
            } else {
                System.out.println("ogr=" + this.typeId);
            }

        }
    }

    public final int getX() {
        return this.scaledX / 10;
    }

    public final int getY() {
        return this.scaledY / 10;
    }

    /**
     * Truncated Euclidean distance in whatever units are passed: (0,0) to (3,4) gives 5.
     */
    public static int distance(int ax, int ay, int bx, int by) {
        return (int)Math.sqrt((bx - ax) * (bx - ax) + (by - ay) * (by - ay));
    }

    public static boolean isValidTile(byte gx, byte gy) {
        return gx >= 0 && gx < Game.mapWidth && gy >= 0 && gy < Game.mapHeight;
    }

    public final boolean hasValidTile() {
        return isValidTile(this.tileX, this.tileY);
    }

    /**
     * Stricter than hasValidTile: it also rejects the outermost ring, so any tile in row 0, column
     * 0, the last row or the last column returns false.
     */
    public final boolean isInsideBounds() {
    	if (this.tileX > 0 && this.tileX < Game.mapWidth - 1
    	         && this.tileY > 0 && this.tileY < Game.mapHeight - 1) {
    		return true;
    	}
    	return false;
    }

    /**
     * Both bounds are inclusive, so the region spans regionWidth + 1 tiles across and regionHeight
     * + 1 down.
     */
    public static boolean isInsideRegion(byte gx, byte gy) {
        return gx >= Game.regionX && gx <= Game.regionX + Game.regionWidth && gy >= Game.regionY && gy <= Game.regionY + Game.regionHeight;
    }

    public final boolean isInRegion() {
        byte gx = this.tileX;
        byte gy = this.tileY;

        return gx >= Game.activeRegionX && gx <= Game.activeRegionX + Game.activeRegionWidth && gy >= Game.activeRegionY && gy <= Game.activeRegionY + Game.activeRegionHeight;
    }

    /**
     * cx, cy is a center in world pixels and w, h a size. After subtracting the camera, the center
     * and each of the four corners are tested against the area given by GameState.menuIndex and
     * menuCount through GameState.inRange. If none is inside and the box is at least as wide or
     * tall as that area, it still counts when its top or bottom edge lies in the area's height
     * while spanning its width, or its left or right edge lies in the area's width while spanning
     * its height.
     */
    public static boolean overlapsScreen(int cx, int cy, int w, int h) {
        int x0 = cx - Game.cameraX;
        int y0 = cy - Game.cameraY;
        return GameState.inRange(x0, y0, GameState.menuIndex, GameState.menuCount)?true:(GameState.inRange(x0 - w / 2, y0 - h / 2, GameState.menuIndex, GameState.menuCount)?true:(GameState.inRange(x0 + w / 2, y0 - h / 2, GameState.menuIndex, GameState.menuCount)?true:(GameState.inRange(x0 + w / 2, y0 + h / 2, GameState.menuIndex, GameState.menuCount)?true:(GameState.inRange(x0 - w / 2, y0 + h / 2, GameState.menuIndex, GameState.menuCount)?true:((w >= GameState.menuIndex || h >= GameState.menuCount) && ((y0 - h / 2 >= 0 && y0 - h / 2 <= GameState.menuCount && x0 - w / 2 <= 0 && x0 + w / 2 >= GameState.menuIndex)? true: ((y0 + h / 2 >= 0 && y0 + h / 2 <= GameState.menuCount && x0 - w / 2 <= 0 && x0 + w / 2 >= GameState.menuIndex)? true: ((x0 - w / 2 >= 0 && x0 - w / 2 <= GameState.menuIndex && y0 - h / 2 <= 0 && y0 + h / 2 >= GameState.menuCount)? true: (x0 + w / 2 >= 0 && x0 + w / 2 <= GameState.menuIndex && y0 - h / 2 <= 0 && y0 + h / 2 >= GameState.menuCount)))))))));
    }

    public boolean isOnScreen() {
        // Without a sprite, width and height are still -1; the exception is caught at once, so the
        // test below runs with those values.
        if(this.width == -1 || this.height == -1) {
            try {
                throw new Exception("ERROR: only object class can use this function. u can initialize w & h params in subclass constructor of object");
            } catch (Exception e) {
            }
        }

        return overlapsScreen(this.scaledX / 10, this.scaledY / 10, this.width, this.height);
    }

    public boolean isMoving() {
        return this.velocityX != 0 || this.velocityY != 0;
    }

    /**
     * Reads and clears in one step, so each tile change set by move is reported to a single
     * caller.
     */
    public final boolean consumeMoved() {
        boolean wasMoved = this.moved;
        this.moved = false;
        return wasMoved;
    }

    public final void setPosition(int gx, int gy) {
        this.scaledX = gx * 10;
        this.scaledY = gy * 10;
    }

    public void setTile(byte gx, byte gy) {
        this.tileX = gx;
        this.tileY = gy;
        // Places the actor on the tile's center: tile (2,1) gives pixel (75,45) and scaled
        // (750,450).
        this.setPosition(gx * 30 + 15, gy * 30 + 15);
    }

    public void move() {
        this.scaledX += this.velocityX;
        this.scaledY += this.velocityY;
        // Velocity is added every call, but speed is refreshed only when the frame counter is a
        // multiple of 3.
        if(Game.frameCounter % 3L == 0L) {
            this.speed = (int)Math.sqrt(this.velocityX * this.velocityX + this.velocityY * this.velocityY);
        }

        // lastTileX and lastTileY start at 0, so an actor created away from tile (0,0) reports
        // moved on its first move.
        this.tileX = (byte)(this.scaledX / 10 / 30);
        this.tileY = (byte)(this.scaledY / 10 / 30);
        if(this.lastTileX != this.tileX || this.lastTileY != this.tileY) {
            this.moved = true;
            this.lastTileX = this.tileX;
            this.lastTileY = this.tileY;
        }

    }

    public void paint(Graphics g) {
        int xx = -Game.cameraX;
        int yy = -Game.cameraY;
        if(this.sprite != null) {
            this.sprite.frameIndex = this.frame;
            // Subtracts half the frame size to center the frame on the position, then applies the
            // camera offset.
            this.sprite.setDrawPosition(this.scaledX / 10 - this.width / 2 + xx, this.scaledY / 10 - this.height / 2 + yy);
            this.sprite.draw(g);
        }

    }
}

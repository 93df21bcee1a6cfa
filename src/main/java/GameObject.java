/*
 * Keeps a map object's position in tenths of a pixel, together with the 30-pixel grid cell it is
 * in, and moves it by its velocity. It also tests whether the object overlaps the screen and draws
 * its sprite there. The constructor picks the sprite and its frame size by kind, and both the
 * visibility test and drawing use that size. move recomputes the cell after each step and raises a
 * flag when the cell differs from the last one seen; consumeChanged hands that flag out once.
 * Camera offset, map size, zone bounds and the tick counter come from shared Device state.
 */
import javax.microedition.lcdui.Graphics;

public class GameObject
{
  private Sprite sprite;
  // positions are kept at ten times pixel precision; cells are 30 pixels wide
  public int posX;
  public int posY;
  protected byte kind;
  protected byte variant;
  public byte cellX;
  public byte cellY;
  private byte lastCellX;
  private byte lastCellY;
  private boolean cellChanged;
  /**
   * Velocity in tenths of a pixel, added to the position on each move call.
   */
  public int velX;
  public int velY;
  /**
   * Truncated velocity magnitude, refreshed only on every third tick.
   */
  public int speed;
  private int width;
  private int height;
  
  public GameObject(byte kind, byte variant, int x, int y)
  {
    this.kind = kind;
    this.variant = variant;
    // Pixel input is scaled to tenths: x = 75 gives posX 750 and, below, cellX 2.
    posX = (x * 10);
    posY = (y * 10);
    
    cellX = ((byte)(x / 30));
    cellY = ((byte)(y / 30));
    
    // -1 marks an object with no frame size; it stays -1 when kind or variant is -1 or when the
    // kind has no sprite.
    width = -1;
    height = -1;
    if ((this.kind == -1) || (this.variant == -1)) {
      return;
    }
    if (this.kind == 0) {
      sprite = Device.kindSprite0;
    }
    if (this.kind == 1) {
      sprite = Device.kindSprite1;
    }
    if (this.kind == 2) {
      sprite = Device.kindSprite2;
    }
    if (this.kind == 3) {
      sprite = Device.kindSprite3;
    }
    if (this.kind == 4) {
      sprite = Device.kindSprite4;
    }
    if (this.kind == 5) {
      sprite = Device.kindSprite5;
    }
    if (sprite != null)
    {
      width = sprite.frameWidth;
      height = sprite.frameHeight;
      return;
    }
    // Kinds outside 0 to 5 get no sprite; the kind is printed and both sizes stay -1.
    System.out.println(new StringBuffer().append("ogr=").append(this.kind).toString());
  }
  
  public static int distance(int x1, int y1, int x2, int y2)
  {
    // Truncated Euclidean distance: (0,0) to (3,4) gives 5, and (0,0) to (1,1) gives 1.
    return (int)Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
  }
  
  public static boolean isCellInMap(byte x, byte y)
  {
    // Upper bounds are exclusive, so valid cells run from 0 to mapWidth - 1 and mapHeight - 1.
    if ((x >= 0) && (x < Device.mapWidth) && (y >= 0) && (y < Device.mapHeight)) {
      return true;
    }
    return false;
  }
  
  public final boolean isOnMap()
  {
    return isCellInMap(cellX, cellY);
  }
  
  public static boolean isCellInArea(byte x, byte y)
  {
    // Both edges are inclusive, so a zoneWidth of 4 accepts 5 columns; isCellInZone applies the
    // same rule to the bounds rectangle.
    if ((x >= Device.zoneX) && (x <= Device.zoneX + Device.zoneWidth) && (y >= Device.zoneY) && (y <= Device.zoneY + Device.zoneHeight)) {
      return true;
    }
    return false;
  }
  
  public final boolean isCellInZone()
  {
    byte x = cellX;
    byte y = cellY;
    if ((x >= Device.boundsX) && (x <= Device.boundsX + Device.boundsWidth) && (y >= Device.boundsY) && (y <= Device.boundsY + Device.boundsHeight)) {
      return true;
    }
    return false;
  }
  
  public static boolean collidesWithBounds(int x, int y, int w, int h)
  {
    // x and y are a centre in world pixels; subtracting the camera moves them into screen space
    // before the centre and the four corners are tested.
    x -= Device.cameraX;
    y -= Device.cameraY;
    
    if (GameConfig.inBounds(x, y, 0, 0, GameConfig.displayWidth, GameConfig.displayHeight)) {
      return true;
    }
    if (GameConfig.inBounds(x - w / 2, y - h / 2, 0, 0, GameConfig.displayWidth, GameConfig.displayHeight)) {
      return true;
    }
    if (GameConfig.inBounds(x + w / 2, y - h / 2, 0, 0, GameConfig.displayWidth, GameConfig.displayHeight)) {
      return true;
    }
    if (GameConfig.inBounds(x + w / 2, y + h / 2, 0, 0, GameConfig.displayWidth, GameConfig.displayHeight)) {
      return true;
    }
    if (GameConfig.inBounds(x - w / 2, y + h / 2, 0, 0, GameConfig.displayWidth, GameConfig.displayHeight)) {
      return true;
    }
    // an object at least as large as the view can cross it without any corner inside
    if ((w >= GameConfig.displayWidth) || (h >= GameConfig.displayHeight))
    {
      // Catches an edge that crosses the whole display: w 300 centred at screen x 120 on a
      // 240-wide display has corners at -30 and 270, both off screen, yet its top edge spans the
      // view.
      if ((y - h / 2 >= 0) && (y - h / 2 <= GameConfig.displayHeight) && (x - w / 2 <= 0) && (x + w / 2 >= GameConfig.displayWidth)) {
        return true;
      }
      if ((y + h / 2 >= 0) && (y + h / 2 <= GameConfig.displayHeight) && (x - w / 2 <= 0) && (x + w / 2 >= GameConfig.displayWidth)) {
        return true;
      }
      if ((x - w / 2 >= 0) && (x - w / 2 <= GameConfig.displayWidth) && (y - h / 2 <= 0) && (y + h / 2 >= GameConfig.displayHeight)) {
        return true;
      }
      if ((x + w / 2 >= 0) && (x + w / 2 <= GameConfig.displayWidth) && (y - h / 2 <= 0) && (y + h / 2 >= GameConfig.displayHeight)) {
        return true;
      }
    }
    return false;
  }
  
  public boolean collidesAtPosition()
  {
    // The error is only printed and the call goes on; with sizes of -1, -1 / 2 is 0 in integer
    // division, so only the centre point is tested.
    if ((width == -1) || (height == -1)) {
      try
      {
          throw new Exception("ERROR: only object class can use this function. u can initialize w & h params in subclass constructor of object");
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
    }
    // Positions are scaled back from tenths to pixels for the screen test.
    return collidesWithBounds(posX / 10, posY / 10, width, height);
  }
  
  public boolean isMoving()
  {
    if ((velX == 0) && (velY == 0)) {
      return false;
    }
    return true;
  }
  
  public final boolean consumeChanged()
  {
    // Read and clear, so each cell change is reported to one caller only.
    boolean changed = cellChanged;
    cellChanged = false;
    return changed;
  }
  
  public final void setTilePosition(int x, int y)
  {
    posX = (x * 10);
    posY = (y * 10);
  }
  
  public void setCell(byte x, byte y)
  {
    cellX = x;
    cellY = y;
    // Places the object at the cell centre: cell 2 gives pixel 75, stored as 750. lastCellX and
    // lastCellY are left as they were, so the next move compares against them.
    setTilePosition(cellX * 30 + 15, cellY * 30 + 15);
  }
  
  public void move()
  {
    posX += velX;
    posY += velY;
    if (Device.tick % 3L == 0L) {
      speed = ((int)Math.sqrt(velX * velX + velY * velY));
    }
    // Tenths to pixels to cells: posX 905 is pixel 90, which is cell 3.
    cellX = ((byte)(posX / 10 / 30));
    cellY = ((byte)(posY / 10 / 30));
    if ((lastCellX != cellX) || (lastCellY != cellY))
    {
      cellChanged = true;
      lastCellX = cellX;
      lastCellY = cellY;
    }
  }
  
  public void draw(Graphics graphics)
  {
    int offsetX = -Device.cameraX;
    int offsetY = -Device.cameraY;
    if (sprite != null)
    {
      sprite.frameIndex = variant;
      // The sprite is placed by its top-left corner, so half the frame is taken off the centre:
      // posX 750, width 20 and camera 40 give 75 - 10 - 40 = 25.
      sprite.setDrawPosition(posX / 10 - width / 2 + offsetX, posY / 10 - height / 2 + offsetY);
      sprite.draw(graphics);
    }
  }
}

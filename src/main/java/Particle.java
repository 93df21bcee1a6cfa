/*
 * Places drifting sprites on the map, storing positions in hundredths of a pixel, and draws each
 * one together with a shadow. The constructor picks a random spot clear of the particles already
 * in the shared static list. applyTile turns the stored position and the camera into the screen
 * spots that drawWithShadow uses, so it must run again whenever the position or camera changes.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Particle extends Sprite2 {

  /**
   * Scales the offset, in pixels, between a sprite and its shadow across half the screen.
   */
  private int spread = 100;
  private int x = 0;
  private int y = 0;

  /**
   * Shared list of live particles; the constructor only reads it and does not add itself.
   */
  public static Vector particles = null;

  private int spriteX;
  private int spriteY;
  private int shadowX;
  private int shadowY;


  public final int getTileX() { return this.x; } 

  public final void setTileX(int x1) { this.x=x1; } 

  public final int getTileY() { return this.y; } 

  public final void setTileY(int y1) { this.y=y1; } 

  public Particle(Sprite aS) {
    super(aS);
    this.x = (100 * GameConfig.randomBelow(0, Device.mapWidth * 30 + GameConfig.displayWidth / 2 - 150));
    this.y = (100 * GameConfig.randomBelow(0, Device.mapHeight * 30 + GameConfig.displayHeight / 2 - 100));
    this.transform = 0;
    if (particles != null) {
      int j = 1;
      // Makes up to 3000 tries. Any particle closer than one frame width and one frame height
      // restarts the scan with a new random spot. If every try collides, the last spot is kept.
      for (int i = 3000; (j == 1) && (i > 0); ) { 
        j = 0; 
        i -= 1; 
        for (int k = 0; k < particles.size(); k++) {
          if ((Math.abs(this.x - ((Particle) particles.elementAt(k)).x) / 100 < frameWidth) && (Math.abs(this.y - ((Particle) particles.elementAt(k)).y) / 100 < frameHeight)) {
            j = 1; 
            this.setTileX(100 * GameConfig.randomBelow(0, Device.mapWidth * 30 + GameConfig.displayWidth / 2 - 150)); 
            this.setTileY(100 * GameConfig.randomBelow(0, Device.mapHeight * 30 + GameConfig.displayHeight / 2 - 100)); 
            break;
          } 
        } 
      } 
    }
    applyTile();
  }
  
  public final void setTile(int x1, int y1) { 
    this.x = x1; 
    this.y = y1; 
  }
  
  // the sprite is shifted away from its shadow depending on its place on the screen
  public final void applyTile() { 
    // For spread 100 the horizontal offset runs linearly from -145 at the left edge to +55 at the
    // right. A particle centred on a 240-wide screen gives 0 * 100 / 120 - 45 = -45, so the sprite
    // sits 45 pixels left of its shadow. Vertically the bias is 70 instead of 45.
    float f1 = (float) (((float) (x / 100.0) - Device.cameraX - GameConfig.displayWidth / 2 + frameWidth / 2) * spread / (GameConfig.displayWidth / 2) - spread * 45 / 100.0); 

    float f2 = (float) (((float) (y / 100.0) - Device.cameraY - GameConfig.displayHeight / 2 + frameHeight / 2) * spread / (GameConfig.displayHeight / 2) - spread * 70 / 100.0); 

    spriteX = (int) ((float) (x / 100.0 + f1) - Device.cameraX); 
    spriteY = (int) ((float) (y / 100.0 + f2) - Device.cameraY); 
    shadowX = x/100 - Device.cameraX; 
    shadowY = y/100 - Device.cameraY;
  }
  
  public final void drawWithShadow(Graphics graphics) {
    Sprite2 sprite = this; 
    // Frame 1 is the shadow, drawn first so that frame 0 lands on top.
    sprite.frameIndex = 1; 
    sprite.setDrawPosition(shadowX, shadowY); 
    sprite.draw(graphics); 
     
    sprite.frameIndex = 0; 
    sprite.setDrawPosition(spriteX, spriteY); 
    sprite.draw(graphics); 
  }

  public final synchronized void removeFromList() { 
    Particle.particles.removeElement(this); 
  }
  
}

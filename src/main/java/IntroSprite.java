import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One piece of the intro scenery in Resources. kind 0 is a hill standing on the ground line y, 1 a
 * big cloud, 2 a small cloud, 3 a flying leaf (frames 0..17, moving left by speed) and 4 the star
 * (frames 0..9). x is a world position: it is drawn at x + Resources.scrollX, and every kind moves
 * with the scene's vertical offset Resources.scrollY / 10.
 */
final class IntroSprite {
  public int kind;
  public int x;
  public int y;
  public int width;
  public int height;
  public int speed;
  public int frame;
  private Image image;
  private Sprite sprite;

  IntroSprite(int kind, int x, int y) {
    this.kind = kind;
    this.x = x;
    this.y = y;
    if (kind == 0) {
      image = Resources.hillImages[GameConfig.random.nextInt(Resources.hillImages.length)];
      this.y = y - image.getHeight();
      // A new hill carries the next group of logo wings once the group before it has landed
      // (phase 1, 3 or 5); after the last group (phase 7) the intro moves on to the menu logo.
      if (!Resources.skipped && (Resources.phase == 1 || Resources.phase == 3 || Resources.phase == 5)) {
        Resources.phase++;
        Resources.layoutWings(x);
      } else if (Resources.phase == 7) {
        Resources.skipped = true;
      }
    } else if (kind == 1) {
      image = Resources.cloudBigImages[GameConfig.random.nextInt(Resources.cloudBigImages.length)];
    } else if (kind == 2) {
      image = Resources.cloudSmallImages[GameConfig.random.nextInt(Resources.cloudSmallImages.length)];
    } else if (kind == 3) {
      sprite = new Sprite(Resources.leaves[GameConfig.random.nextInt(Resources.leaves.length)]);
      speed = 1 + GameConfig.random.nextInt(3);
      frame = GameConfig.random.nextInt(18);
    } else {
      image = Resources.starImage;
    }
    if (sprite != null) {
      width = sprite.frameWidth;
      height = sprite.frameHeight;
    } else {
      width = image.getWidth();
      height = image.getHeight();
    }
  }

  public void draw(Graphics g) {
    int sx = x + Resources.scrollX;
    int sy = y + Resources.scrollY / 10;
    if (sprite != null) {
      sprite.frameIndex = frame % sprite.frameCount;
      sprite.setDrawPosition(sx, sy);
      sprite.draw(g);
    } else if (kind != 4 || frame < 5) {
      g.drawImage(image, sx, sy, 0);
    }
  }
}

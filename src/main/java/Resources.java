/*
 * Builds and runs the animated intro. loadIntro loads the images, centres GameMenu.backImage as
 * the pan target and fills sprites with kind 0 to 3 IntroSprites. startIntro then starts an
 * IntroRepainter, and each drawIntro call both paints the scene and advances it one step, so
 * animation speed follows the repaint rate. phase drives the sequence: 0 eases the view down to
 * the ground, and 2, 4 and 6 animate the wing group placed by layoutWings. After handleKey sets
 * skipped, the view rises back, backImage pans to the centre and phase -1 shows a spinner and
 * starts the loader.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Resources {

  public Resources() {
  }

  /**
   * The repaint thread keeps running until phase goes negative, which happens on the skip path
   * once the logo has stopped panning.
   */
  public static void startIntro() {
    IntroRepainter introRepainter = new IntroRepainter();
    introRepainter.start();
  }

  /**
   * The layout below reads hillImages[0], cloudBigImages[0], cloudSmallImages[0] and
   * GameMenu.backImage without checks, so those loads must succeed.
   */
  public static void loadIntro() {
    try {
      hillImages = new Image[5];
      cloudBigImages = new Image[3];
      cloudSmallImages = new Image[3];
      for (int i = 0; i < 5; i++) {
        hillImages[i] = Image.createImage((new StringBuffer()).append("/intro/hills").append(i + 1).append(".png").toString());
        if (i < 3) {
          cloudBigImages[i] = Image.createImage((new StringBuffer()).append("/intro/cloud_b").append(i + 1).append(".png").toString());
          cloudSmallImages[i] = Image.createImage((new StringBuffer()).append("/intro/cloud_s").append(i + 1).append(".png").toString());
        }
      }

      // One image per wing, 32 in all, matching the wingOffsetX and wingOffsetY tables that
      // layoutWings indexes.
      wingImages = new Image[wingOffsetX.length];
      for (int i = 0; i < wingOffsetX.length; i++) {
        wingImages[i] = Image.createImage((new StringBuffer()).append("/intro/w").append(i + 1).append(".png").toString());
      }

      leaves = new Sprite[2];
      leaves[0] = new Sprite(Image.createImage("/intro/leaf1.png"), 6, 6);
      leaves[1] = new Sprite(Image.createImage("/intro/leaf2.png"), 8, 8);
      starImage = Image.createImage("/intro/star.png");
      skipImage = Image.createImage("/intro/skip.png");
      GameMenu.stateIcons = GameConfig.loadSprite("menu/loading.png", 34, 34);
      GameMenu.loadBackground(0);
    } catch (Exception ex) {
      (new StringBuffer()).append("intro init ex ").append(ex).toString();
    }
    // GameMenu.backImage must already be loaded; targetX and targetY centre it on the screen.
    targetX = (GameConfig.displayWidth - GameMenu.backImage.getWidth()) / 2;
    targetY = (GameConfig.displayHeight - GameMenu.backImage.getHeight()) / 2;
    // panX and panY are in tenths of a pixel. Starting at ten times the screen size puts the logo
    // just past the bottom-right corner.
    panX = 10 * GameConfig.displayWidth;
    panY = 10 * GameConfig.displayHeight;
    // Speeds grow with width: at 240 pixels, scrollSpeed is 5, hillSpeed 2 and cloudSpeed 3.
    scrollSpeed = 1 + GameConfig.displayWidth / 60;
    hillSpeed = 1 + GameConfig.displayWidth / 180;
    cloudSpeed = 1 + GameConfig.displayWidth / 90;
    sprites = new Vector();
    phase = 0;
    groundY = (GameConfig.displayHeight * 2) / 3;
    // scrollY is in tenths of a pixel and starts at -groundY * 10, so drawIntro's offsetY of
    // -groundY lifts the horizon to the top edge. On a 320-pixel screen groundY is 213 and scrollY
    // -2130.
    scrollY = -(groundY * 10);
    scrollX = 0;
    // Tiles kind 0 sprites across the width: each starts after the previous one's right edge plus
    // a gap of 0 to 19 + width/8 pixels, stopping once x reaches the width.
    for (int x = 0; x < GameConfig.displayWidth;) {
      IntroSprite hill = new IntroSprite(0, x + GameConfig.random.nextInt(20 + GameConfig.displayWidth / 8), groundY);
      sprites.addElement(hill);
      x = hill.x + hill.width;
    }

    for (int x = 0; x < GameConfig.displayWidth;) {
      // nextInt needs a positive bound, so yRange is floored at 2. For example, groundY 213 with
      // 40- and 30-pixel images gives 213 - 40 - 30 + 30 = 173.
      int yRange = (groundY - hillImages[0].getHeight() - cloudBigImages[0].getHeight()) + 30;
      if (yRange < 2) {
        yRange = 2;
      }
      // y falls between -30 and yRange - 31.
      IntroSprite bigCloud = new IntroSprite(1, x + GameConfig.random.nextInt(GameConfig.displayWidth / 5), GameConfig.random.nextInt(yRange) - 30);
      sprites.addElement(bigCloud);
      x = bigCloud.x + bigCloud.width;
    }

    for (int x = 0; x < GameConfig.displayWidth;) {
      int yRange = groundY / 2 - cloudSmallImages[0].getHeight();
      if (yRange < 2) {
        yRange = 2;
      }
      // y falls between groundY/2 and groundY/2 + yRange - 1.
      IntroSprite smallCloud = new IntroSprite(2, x + GameConfig.random.nextInt(GameConfig.displayWidth / 4), GameConfig.random.nextInt(yRange) + groundY / 2);
      sprites.addElement(smallCloud);
      x = smallCloud.x + smallCloud.width;
    }

    for (int i = 0; i < GameConfig.displayHeight / 40; i++) {
      int yRange = groundY - 20;
      if (yRange < 2) {
        yRange = 2;
      }
      IntroSprite leaf = new IntroSprite(3, GameConfig.displayWidth + GameConfig.random.nextInt(GameConfig.displayWidth / 2), GameConfig.random.nextInt(yRange));
      sprites.addElement(leaf);
    }

    loaded = true;
    initialized = true;
  }

  public static void releaseIntro() {
    sprites.removeAllElements();
    sprites = null;
    for (int i = 0; i < hillImages.length; i++) {
      hillImages[i] = null;
    }

    hillImages = null;
    for (int i = 0; i < cloudBigImages.length; i++) {
      cloudBigImages[i] = null;
    }

    cloudBigImages = null;
    for (int i = 0; i < cloudSmallImages.length; i++) {
      cloudSmallImages[i] = null;
    }

    cloudSmallImages = null;
    for (int i = 0; i < wingImages.length; i++) {
      wingImages[i] = null;
    }

    wingImages = null;
    for (int i = 0; i < leaves.length; i++) {
      leaves[i] = null;
    }

    leaves = null;
    starImage = null;
    skipImage = null;
    System.gc();
  }

  /**
   * A skip is taken once, only after the descent has landed (phase above 0), and not while
   * cheatsEnabled or GameConfig.running.
   */
  public static void handleKey(int keyCode) {
    if (GameConfig.cheatsEnabled || skipped || !initialized || phase <= 0 || GameConfig.running) {
      return;
    }
    // Only the two soft keys, fire and back trigger the skip; other keys are ignored.
    if (keyCode == GameConfig.keyLeftSoft || keyCode == GameConfig.keyRightSoft || keyCode == GameConfig.keyFire || keyCode == GameConfig.keyBack) {
      skipped = true;
    }
  }

  public static void drawIntro(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, GameConfig.displayWidth, GameConfig.displayHeight);
    if (!initialized) {
      return;
    }
    if (phase >= 0) {
      // offsetY shifts the whole scene vertically. The sky is drawn only once the horizon line
      // groundY + offsetY is below the top edge.
      int offsetY = scrollY / 10;
      if (groundY + offsetY > 0) {
        // Sky gradient drawn in 2-pixel bands
        for (int band = 0; band < groundY; band += 2) {
          // Colour fades from (160, 240, 60) at the horizon toward (30, 60, 0) at the top, with
          // bands stacked upward from groundY + offsetY.
          g.setColor(160 - (band * 130) / groundY, 240 - (band * 180) / groundY, 60 - (band * 60) / groundY);
          g.fillRect(0, (groundY + offsetY) - band - 2, GameConfig.displayWidth, 2);
        }

      }
      if (sprites != null) {
        for (int i = 0; i < sprites.size(); i++) {
          IntroSprite sprite = (IntroSprite) sprites.elementAt(i);
          if (sprite.kind == 2) {
            sprite.draw(g);
          }
        }

        for (int i = 0; i < sprites.size(); i++) {
          IntroSprite sprite = (IntroSprite) sprites.elementAt(i);
          if (sprite.kind == 1) {
            sprite.draw(g);
          }
        }

        for (int i = 0; i < sprites.size(); i++) {
          IntroSprite sprite = (IntroSprite) sprites.elementAt(i);
          if (sprite.kind != 1 && sprite.kind != 2) {
            sprite.draw(g);
          }
        }

      }
      if (phase >= 2) {
        for (int wing = 0; wing < wingOffsetX.length; wing++) {
          g.drawImage(wingImages[wing], wingX[wing] + scrollX, offsetY + wingY[wing] / 100, 0);
        }

      }
      if (!skipped && phase > 0 && !GameConfig.cheatsEnabled && !GameConfig.running) {
        g.drawImage(skipImage, (GameConfig.displayWidth - 2) - skipImage.getWidth(), (GameConfig.displayHeight - 2) - skipImage.getHeight(), 0);
      }
    }
    // After a skip the logo is drawn over the scene at its pan position, and phase -1 adds a
    // spinner that cycles stateIcons frames 0 to 11.
    if (skipped) {
      g.drawImage(GameMenu.backImage, panX / 10, panY / 10, 0);
      if (phase == -1) {
        frame++;
        if (frame > 11) {
          frame = 0;
        }
        GameMenu.stateIcons.frameIndex = frame;
        GameMenu.stateIcons.setDrawPosition((GameConfig.displayWidth - GameMenu.stateIcons.frameWidth) - 12, 12);
        GameMenu.stateIcons.draw(g);
      }
    }
    if (GameConfig.cheatsEnabled || !initialized) {
      return;
    }
    if (phase == -1) {
      GameConfig.startLoader();
      return;
    }
    // The view scrolls left by scrollSpeed every frame. Sprite x values are world positions, and
    // on-screen tests use x + scrollX.
    scrollX -= scrollSpeed;
    if (phase == 0) {
      // Eased descent: the step is H/30 - H*scrollY/(10*groundY) tenths. With H 320 and groundY
      // 213, the first step from -2130 is 10 + 320 = 330 (33 pixels), shrinking to 10 near the
      // ground; then scrollY is clamped to 0 and phase becomes 1.
      scrollY += (GameConfig.displayHeight / 30 - (((GameConfig.displayHeight * scrollY) * 3) / (30 * groundY)));
      if (scrollY >= 0) {
        scrollY = 0;
        phase = 1;
      }
    }
    if (skipped) {
      // A skip first rises back to the starting height. Its step grows from H/30 at the ground (10
      // tenths for H 320) to about 436 near the top, and only then does the logo pan.
      if (scrollY <= -(groundY * 10)) {
        // Ease the logo halfway toward its centered position each frame
        int oldPanX = panX;
        int oldPanY = panY;
        // Example: panX 2400 toward a target of 500 goes 1450, 975, 737 and so on, reaching 500
        // exactly. Once neither value changes, phase becomes -1 and drawing returns.
        panX = (targetX * 10 + panX) / 2;
        panY = (targetY * 10 + panY) / 2;
        if (oldPanX == panX && oldPanY == panY) {
          phase = -1;
          GameScreen2.instance.repaint();
          return;
        }
      } else {
        scrollY -= GameConfig.displayHeight / 30 - ((GameConfig.displayHeight * scrollY * 2) / (15 * groundY));
      }
    }
    int lastHillIndex = -1;
    if (sprites != null) {
      for (int i = 0; i < sprites.size(); i++) {
        IntroSprite element = (IntroSprite) sprites.elementAt(i);
        IntroSprite original = element;
        IntroSprite sprite = element;
        // Kinds 1 and 2 drift right against the scroll at their own speeds. Kind 3 moves left by
        // its own speed with frames 0 to 17, and kind 4 only animates frames 0 to 9.
        if (element.kind == 1) {
          sprite.x += hillSpeed;
        } else if (sprite.kind == 2) {
          sprite.x += cloudSpeed;
        } else if (sprite.kind == 3) {
          sprite.x -= sprite.speed;
          sprite.frame++;
          if (sprite.frame > 17) {
            sprite.frame = 0;
          }
        } else if (sprite.kind == 4) {
          sprite.frame++;
          if (sprite.frame > 9) {
            sprite.frame = 0;
          }
        }
        boolean onScreen = sprite.x + scrollX >= -sprite.width;
        if (!onScreen) {
          // Sprite scrolled off the left edge: replace it with a new one on the right
          sprites.removeElementAt(i);
          // Stepping i back re-reads the element that shifted into this slot. Replacements are
          // appended at the end, so they are moved later in the same pass. Kinds 0 and 4 get no
          // replacement here.
          i--;
          if (original.kind == 1) {
            int yRange = (groundY - hillImages[0].getHeight() - cloudBigImages[0].getHeight()) + 30;
            if (yRange < 2) {
              yRange = 2;
            }
            sprite = new IntroSprite(1, GameConfig.displayWidth - scrollX, GameConfig.random.nextInt(yRange) - 30);
            sprites.addElement(sprite);
          } else if (original.kind == 2) {
            int yRange = groundY / 2 - cloudSmallImages[0].getHeight();
            if (yRange < 2) {
              yRange = 2;
            }
            sprite = new IntroSprite(2, GameConfig.displayWidth - scrollX, GameConfig.random.nextInt(yRange) + groundY / 2);
            sprites.addElement(sprite);
          } else if (original.kind == 3) {
            int yRange = groundY - 20;
            if (yRange < 2) {
              yRange = 2;
            }
            sprite = new IntroSprite(3, (GameConfig.displayWidth - scrollX) + GameConfig.random.nextInt(GameConfig.displayWidth / 2), GameConfig.random.nextInt(yRange));
            sprites.addElement(sprite);
          }
        } else if (original.kind == 0) {
          // Records the last on-screen kind 0 sprite in list order. Later removals happen only at
          // higher indices, so the index stays valid below.
          lastHillIndex = i;
        }
      }

      if (lastHillIndex != -1) {
        IntroSprite lastHill = (IntroSprite) sprites.elementAt(lastHillIndex);
        // When that sprite's right edge is inside the screen, one new kind 0 sprite is appended
        // just past the right edge plus a random gap.
        if (lastHill != null && lastHill.kind == 0 && ((lastHill.x + scrollX) + lastHill.width) < GameConfig.displayWidth) {
          IntroSprite hill = new IntroSprite(0, (GameConfig.displayWidth - scrollX) + GameConfig.random.nextInt(20 + GameConfig.displayWidth / 8), groundY);
          sprites.addElement(hill);
        }
      }
    }
    // In wing phases each wing in the current group falls by wingSpeedY while its delay counts
    // down, then steps through flapPattern. When no wing changes, phase moves to the next value,
    // or to 10 after a skip.
    if (phase == 2 || phase == 4 || phase == 6) {
      boolean changed = false;
      for (int wing = wingFirst; wing < wingFirst + wingCount; wing++) {
        if (wingDelay[wing] != 0) {
          changed = true;
          wingY[wing] += wingSpeedY[wing];
          wingDelay[wing]--;
        } else if (wingStep[wing] < flapPattern.length) {
          changed = true;
          // flapPattern entries are whole pixels scaled to hundredths. They sum to zero, so the
          // bounce ends where the fall did.
          wingY[wing] -= flapPattern[wingStep[wing]] * 100;
          wingStep[wing]++;
        }
      }

      if (!changed) {
        if (skipped) {
          phase = 10;
          return;
        } else {
          phase++;
          return;
        }
      }
    }
  }

  /**
   * Places one wing group at baseX. phase must already be 2, 4 or 6, which selects wings 0-13,
   * 14-22 or 23-31.
   */
  public static void layoutWings(int baseX) {
    // Narrower screens get a longer fall delay
    int narrowBy = 240 - GameConfig.displayWidth;
    int extraDelay = 0;
    if (narrowBy > 0) {
      extraDelay = narrowBy / 10;
    }
    if (phase == 2) {
      delayBase = 21 + extraDelay;
      wingFirst = 0;
      wingCount = 14;
    } else if (phase == 4) {
      if (extraDelay >= 2) {
        extraDelay -= 2;
      }
      delayBase = 17 + extraDelay;
      wingFirst = 14;
      wingCount = 9;
    } else if (phase == 6) {
      delayBase = 19 + extraDelay;
      wingFirst = 23;
      wingCount = 9;
    }
    for (int wing = wingFirst; wing < wingFirst + wingCount; wing++) {
      wingX[wing] = baseX + wingOffsetX[wing];
      int landingY = (groundY - wingOffsetY[wing]) - wingImages[wing].getHeight();
      // Wings 22 and 31 close groups two and three. They start already landed, with no fall and
      // their flap steps used up.
      if (wing == 22 || wing == 31) {
        wingDelay[wing] = 0;
        wingStep[wing] = flapPattern.length;
        wingY[wing] = landingY;
      } else {
        // Other wings start above the top, 20 pixels higher per position in the group. wingSpeedY
        // covers the drop in wingDelay frames, in hundredths: landing 150, start -60 and delay 25
        // give (210 * 100) / 25 = 840.
        wingY[wing] = -wingImages[wing].getHeight() - 20 * (wing - wingFirst);
        wingX[wing] = baseX + wingOffsetX[wing];
        wingDelay[wing] = delayBase + GameConfig.random.nextInt(7);
        wingSpeedY[wing] = ((landingY - wingY[wing]) * 100) / wingDelay[wing];
      }
      // Vertical positions are kept in hundredths of a pixel
      wingY[wing] *= 100;
    }

  }

  public static boolean skipped = false;
  private static boolean initialized = false;
  private static int frame = 0;
  private static int panX;
  private static int panY;
  private static int targetX;
  private static int targetY;
  /**
   * x offset of each wing from baseX. Entries 0 to 13, 14 to 22 and 23 to 31 form the three groups
   * that layoutWings selects.
   */
  private static int wingOffsetX[] = {
    2, 15, 31, 43, 53, 62, 72, 88, 99, 106,
    116, 126, 130, 140, 9, 20, 28, 37, 45, 54,
    64, 71, 119, 26, 43, 49, 61, 70, 83, 95,
    107, 132
  };
  private static int wingOffsetY[] = {
    1, 5, 9, 11, 11, 10, 8, 8, 10, 12,
    14, 15, 15, 14, 3, 6, 8, 10, 11, 11,
    10, 9, 4, 8, 11, 11, 10, 8, 8, 9,
    12, 5
  };
  private static int wingX[] = new int[wingOffsetX.length];
  private static int wingY[] = new int[wingOffsetX.length];
  private static int wingSpeedY[] = new int[wingOffsetX.length];
  private static int wingDelay[] = new int[wingOffsetX.length];
  private static int wingStep[] = new int[wingOffsetX.length];
  private static int flapPattern[] = {
    5, 4, 3, 1, 0, 0, 0, 0, -1, -3,
    -4, -5, 2, 1, 0, -1, -2
  };
  private static int wingFirst;
  private static int wingCount;
  private static int delayBase;
  public static int phase = 0;
  public static int scrollX;
  public static int scrollY;
  public static int groundY;
  public static Vector sprites;
  public static int hillSpeed;
  public static Image hillImages[];
  public static int cloudSpeed;
  public static Image cloudBigImages[];
  public static Image cloudSmallImages[];
  public static int scrollSpeed;
  private static Image wingImages[];
  public static Sprite leaves[];
  public static Image starImage;
  private static Image skipImage;
  public static int selectedIndex = -1;
  public static boolean loaded;
}

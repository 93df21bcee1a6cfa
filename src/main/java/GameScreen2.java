/*
 * Acts as the game canvas. The constructor makes it the current Displayable in full-screen mode
 * and publishes it as instance; after that, paints and key presses go to the world, the menu or
 * the intro according to GameConfig.frameCount. Any other frameCount paints the loading indicator
 * from drawLoading, and vibrate is gated on the same value. showNotify and hideNotify pause and
 * resume the sound player and world in matched pairs through the static hidden flag.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * A single canvas whose paint and key handling are routed by GameConfig.frameCount.
 */
public final class GameScreen2 extends Canvas {

  /**
   * Keys are ignored until canvasReady is set here. instance is published only after updateSize
   * has stored the size, so readers of instance see a sized screen. Any exception while attaching
   * exits the MIDlet.
   */
  public GameScreen2() {
    try {
      display = Display.getDisplay(midlet.inst);
      display.setCurrent(this);
      canvasReady = true;
      setFullScreenMode(true);
      updateSize();
      instance = this;
      return;
    } catch (Exception e) {
      midlet.inst.exit();
    }
  }

  public final void paint(Graphics g) {
    // A paint that arrives while the previous one is still running is dropped rather than nested,
    // so world.advance never runs twice at once.
    if (painting) {
      return;
    }
    painting = true;
    g.setFont(GameConfig.smallFont);
    // frameCount 0 is the game world, 1 the menu, 2 the intro, and anything else the loading
    // screen. The world advances one step per paint.
    if (GameConfig.frameCount == 0 && GameConfig.world != null) {
      GameConfig.world.draw(g);
      GameConfig.world.advance();
    } else if (GameConfig.frameCount == 1 && GameConfig.menu != null) {
      GameConfig.menu.render(g);
    } else if (GameConfig.frameCount == 2) {
      Resources.drawIntro(g);
    } else {
      drawLoading(g);
    }
    painting = false;
  }

  /**
   * Clears to black. Once loadProgress is positive it draws loadingGameSprite at a frame
   * proportional to progress or, when that sprite is null, stateIcons cycling through frames 0 to
   * 11 with animFrame.
   */
  public static void drawLoading(Graphics g) {
    GameConfig.updateMemoryStats();
    g.setColor(0);
    g.fillRect(0, 0, GameConfig.displayWidth, GameConfig.displayHeight);
    if (GameConfig.loadProgress > 0) {
      if (GameMenu.loadingGameSprite != null) {
        // Scales loadProgress to a frame out of 12 against the chosen loadTotals entry, so half of it
        // gives frame 6. That entry must not be 0.
        int i = (GameConfig.loadProgress * 12) / GameConfig.loadTotals[GameConfig.lowGfx ? 0 : 1];
        GameMenu.loadingGameSprite.frameIndex = i;
        // Top-right corner, with a 12-pixel margin from the right and top edges.
        GameMenu.loadingGameSprite.setDrawPosition((GameConfig.displayWidth - GameMenu.loadingGameSprite.frameWidth) - 12, 12);
        GameMenu.loadingGameSprite.draw(g);
        if (GameConfig.paused) {
          String s = (new StringBuffer()).append("").append(GameConfig.subMode + 1).toString();
          // Centres the one-based subMode number vertically in the sprite: a 34-pixel frame and a
          // 14-pixel line give j = 10, so the text sits at y 22, horizontally at the sprite's
          // middle.
          int j = (GameMenu.loadingGameSprite.frameHeight - GameConfig.fontSet.getLineHeight()) >> 1;
          GameConfig.fontSet.drawText(g, s, (GameConfig.displayWidth - (GameMenu.loadingGameSprite.frameWidth >> 1)) - 12, j + 12, -1, 2);
        }
      } else if (GameMenu.stateIcons != null) {
        GameMenu.stateIcons.frameIndex = animFrame % 12;
        GameMenu.stateIcons.setDrawPosition((GameConfig.displayWidth - GameMenu.stateIcons.frameWidth) - 12, 12);
        GameMenu.stateIcons.draw(g);
        animFrame++;
        if (GameConfig.paused) {
          String s1 = (new StringBuffer()).append("").append(GameConfig.subMode + 1).toString();
          int j1 = (GameMenu.stateIcons.frameHeight - GameConfig.fontSet.getLineHeight()) >> 1;
          GameConfig.fontSet.drawText(g, s1, (GameConfig.displayWidth - (GameMenu.stateIcons.frameWidth >> 1)) - 12, j1 + 12, -1, 2);
        }
      }
    }
  }

  /**
   * Presses for any other frameCount are dropped; keyReleased has no canvasReady check and no
   * intro route.
   */
  public final void keyPressed(int keyCode) {
    if (canvasReady) {
      if (GameConfig.frameCount == 0 && GameConfig.world != null) {
        GameConfig.world.onKeyPressed(keyCode);
      } else if (GameConfig.frameCount == 1 && GameConfig.menu != null) {
        GameConfig.menu.onKeyPressed(keyCode);
      } else if (GameConfig.frameCount == 2) {
        Resources.handleKey(keyCode);
      }
    }
  }

  public final void keyReleased(int keyCode) {
    if (GameConfig.frameCount == 0 && GameConfig.world != null) {
      GameConfig.world.onKeyReleased(keyCode);
    } else if (GameConfig.frameCount == 1 && GameConfig.menu != null) {
      GameConfig.menu.onKeyReleased(keyCode);
    }
  }

  public final void pointerPressed(int x, int y) {
  }

  public final void pointerReleased(int x, int y) {
  }

  public final void pointerDragged(int x, int y) {
  }

  /**
   * context names the frameCount the caller expects, so a request made for one screen is skipped
   * once another is showing. Failures from the display are swallowed.
   */
  public static void vibrate(int duration, int context) {
    if (!GameConfig.vibrateOn || hidden || context != GameConfig.frameCount) {
      return;
    }
    try {
      display.vibrate(duration);
    } catch (Exception _ex) {
    }
  }

  public final void updateSize() {
    GameConfig.displayWidth = getWidth();
    GameConfig.displayHeight = getHeight();
  }

  public final void showNotify() {
    // hidden makes each show and hide act once. Both do nothing while GameConfig.soundEnabled is true.
    if (!hidden || GameConfig.soundEnabled) {
      return;
    }
    hidden = false;
    if (GameConfig.soundPlayer != null) {
      GameConfig.soundPlayer.resume();
    }
    if (GameConfig.frameCount == 0 && GameConfig.world != null) {
      GameConfig.world.onShow(false, false);
    }
  }

  /**
   * Pauses the sound player and, in the game world, calls onHide; showNotify reverses both with
   * resume and onShow.
   */
  public final void hideNotify() {
    if (hidden || GameConfig.soundEnabled) {
      return;
    }
    hidden = true;
    if (GameConfig.soundPlayer != null) {
      GameConfig.soundPlayer.pause();
    }
    if (GameConfig.frameCount == 0 && GameConfig.world != null) {
      GameConfig.world.onHide();
    }
  }
  public static GameScreen2 instance;
  public static Display display;
  private static boolean canvasReady = false;
  public static boolean hidden = false;
  private static int animFrame = 0;
  public boolean painting = false;
}
